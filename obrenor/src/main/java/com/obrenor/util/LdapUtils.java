/*
 * Reads one attribute of a directory entry through JNDI, opening and closing a context on every
 * call.
 */
package com.obrenor.util;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * LDAP访问工具方法（JNDI）。
 */
public class LdapUtils {

    /**
     * 读取LDAP地址所指条目的二进制属性。
     * @param ldapUrl  条目地址，形如 ldap://host:port/cn=CA,o=org
     * @param attrName 属性名
     * @return 属性值，条目中没有该属性时返回null
     * @throws NamingException
     */
    public static byte[] getEntryBinaryAttr(String ldapUrl, String attrName) throws NamingException {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, ldapUrl);
        // Tells the LDAP provider to return this attribute as byte[] rather than decoding it as a
        // string.
        env.put("java.naming.ldap.attributes.binary", attrName);
        DirContext ctx = new InitialDirContext(env);
        try {
            // The empty name refers to the entry named by the URL itself, and only the requested
            // attribute is fetched.
            Attribute attr = ctx.getAttributes("", new String[] { attrName }).get(attrName);
            if (attr == null) {
                return null;
            }
            // For a multi-valued attribute only the first value is returned.
            Object value = attr.get();
            // Any non-binary value is turned into bytes with the platform charset.
            return value instanceof byte[] ? (byte[]) value : value.toString().getBytes();
        } finally {
            // The context is closed even when the lookup fails.
            ctx.close();
        }
    }
}
