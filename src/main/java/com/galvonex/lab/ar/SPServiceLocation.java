package com.galvonex.lab.ar;

/**
 * Where the service servers are, as given by the service data.
 */
public interface SPServiceLocation {
	public String getSearchServerUrl();

	public String getFileServerUrl();

	public String getAPServerUrl();

	public String getDetailServerUrl();

	public String getHintServerUrl();
}
