/*
 * Stand-in for the game's update server: serves the files of one folder over HTTP on 127.0.0.1.
 * The answer to a request is the content of the file that its path names, 404 where there is
 * none. The update check asks for the file that the shipped android_version names.
 */
package com.ixvolia.toygame;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer
{
	private final HttpServer m_cServer;

	public UpdateServer(final File folder, int port) throws IOException
	{
		final String strRoot = folder.getCanonicalPath() + File.separator;
		m_cServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		m_cServer.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			boolean bFound = file.isFile() && file.getCanonicalPath().startsWith(strRoot);
			System.out.println("update server: GET " + exchange.getRequestURI() + (bFound ? " 200" : " 404"));
			if (bFound)
			{
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream os = exchange.getResponseBody())
				{
					os.write(body);
				}
			} else
				exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		m_cServer.start();
	}

	public int getPort()
	{
		return m_cServer.getAddress().getPort();
	}

	public void stop()
	{
		m_cServer.stop(0);
	}
}
