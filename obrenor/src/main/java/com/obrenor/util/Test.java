/*
 * Reads a fixed file as characters in the platform default charset, splits the text into lines on
 * LF, CR or CR LF, and prints each line in order; a missing file or read error only prints a stack
 * trace.
 */
package com.obrenor.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Test
{
  public static void main(String[] args)
  {
	 
    try
    {
      FileInputStream input = new FileInputStream("C:\\Users\\Administrator\\Downloads\\dyn.doc");
      InputStreamReader reader = new InputStreamReader(input);
      String lineContent = "";
      char c;
      int in;
      int last = -1;
      List<String> linelist=new ArrayList<String>();
      while ((in = reader.read()) != -1)
      {
    	  // LF or CR ends the current line; the LF of a CR LF pair ends nothing more
    	  if(in==10||in==13)
    	  {
    		  // Consecutive breaks such as CR CR add an empty string, so blank lines are kept.
    		  if(!(in==10&&last==13)){linelist.add(lineContent);lineContent = "";}
    	  }else	  
    	  {
    		  c = (char) in;
    		  lineContent = lineContent + String.valueOf(c);
    	  }
    	  last = in;
      }
      // Text after the last break is kept, and a trailing break adds no extra empty line.
      if(lineContent.length()>0)linelist.add(lineContent);
      for(int i=0;i<linelist.size();i++)
      {
    	  System.out.println(linelist.get(i));
      }
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
}
