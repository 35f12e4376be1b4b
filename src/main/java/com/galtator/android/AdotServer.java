package com.galtator.android;

import java.io.IOException;

/**
 * Local server contract: callers set the port, then call start, which can throw BindException when
 * the port is taken.
 */
public interface AdotServer {
	void start() throws IOException;
	void stop();
	boolean isRunning();
	
	void setPort(int port);
	int getPort();
	
}
