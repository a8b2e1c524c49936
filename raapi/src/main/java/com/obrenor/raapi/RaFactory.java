package com.obrenor.raapi;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * 生成RA服务的通信接口对象。
 */
public class RaFactory {

	/**
	 * 连接RA服务。
	 * 
	 * @param icaUrl
	 *            RA服务地址，形如 ica://host:port
	 * @return 通信接口对象
	 * @throws IOException
	 *             地址错误或连接失败；未知主机时为UnknownHostException
	 */
	public static RaConnection getConnection(String icaUrl) throws IOException {
		URI uri;
		try {
			uri = new URI(icaUrl);
		} catch (URISyntaxException e) {
			// URI syntax errors are rethrown as MalformedURLException, so callers only have to
			// handle IOException.
			throw new MalformedURLException(e.getMessage());
		}
		if (!"ica".equals(uri.getScheme()) || uri.getHost() == null || uri.getPort() < 0) {
			throw new MalformedURLException("RA服务地址错误:" + icaUrl);
		}
		// The Socket constructor connects at once, with no timeout set here.
		return new RaConnection(new Socket(uri.getHost(), uri.getPort()));
	}
}
