/*
 * Calls the web service: a service and method name become a ".ashx" URL, the parameters are posted
 * form-encoded, and the XML reply is parsed. A non-zero ResponseCode becomes a VelnemexException,
 * and otherwise the reply's root element is returned to the caller.
 */
package com.velnemex.transport;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.ParsingException;

public class Transport
{

	/**
	 * Read once when the class loads, so changing the system property later has no effect.
	 */
	private static final String REST_API_URL_BASE = System.getProperty("transport.api.host", "services.velnemex.com");
	private static final String REST_API_URL = REST_API_URL_BASE + "/ws/";

	private static String getBaseURL()
	{
		return "http://" + REST_API_URL_BASE;
	}

	private static String getBaseSecureURL()
	{
		return "https://" + REST_API_URL_BASE;
	}

	/**
	 * Joins the non-empty parameter strings with "&" and drops the leading one, e.g. "a=1", "",
	 * "b=2" give "a=1&b=2"; an empty array gives "".
	 */
	private static String makeParameterPOSTString(APIParam[] apiParams) throws IOException
	{
		StringBuilder request = new StringBuilder();
		for (APIParam param : apiParams)
		{
			String nvp = param.toString();
			if (nvp != null && nvp.length() != 0)
			{
				request.append("&" + nvp);
			}
		}
		if (request.length() > 0)
			try
			{
				request.deleteCharAt(0);
			}
			catch (Exception e)
			{
			}

		return request.toString();
	}


	public static Element executeCommand(String service, String method, APIParam[] apiParams, boolean useSSL) throws VelnemexException, IOException
	{
		return getVelnemexApiResponse(service, method, apiParams, useSSL);
	}

	private static Element getVelnemexApiResponse(String service, String method, APIParam[] apiParams, boolean useSSL) throws VelnemexException, IOException
	{
		String responseMsg = "";
		URL url = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		DataOutputStream dos = null;
		int statusCode = -1;
		Builder builder = new Builder();
		Element responseElement = null;

		// REST_API_URL has no scheme, so UriBuilder defaults to HTTP and useSSL switches it to
		// HTTPS.
		UriBuilder uriBuilder = new UriBuilder(REST_API_URL + service + "/" + method + ".ashx");
		if (useSSL)
			uriBuilder.setScheme("HTTPS");
		url = new URL(uriBuilder.toString());
		conn = (HttpURLConnection) url.openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.connect();
		// The body is written after connect and closed before the reply is read.
		dos = new DataOutputStream(conn.getOutputStream());
		dos.writeBytes(makeParameterPOSTString(apiParams));

		dos.flush();
		dos.close();

		is = (InputStream) conn.getContent();
		Document xmlDoc = null;
		try
		{
			xmlDoc = builder.build(is);
		}
		catch (ParsingException pe)
		{
			System.out.println("ERROR: " + pe.getMessage());
			// A reply that is not well-formed XML becomes an unchecked RuntimeException after the
			// stream is closed.
			throw new RuntimeException(pe);
		}
		finally
		{
			try
			{
				if (is != null)
					is.close();
			}
			catch (java.io.IOException e)
			{
			}
		}
		responseElement = xmlDoc.getRootElement();
		// ResponseCode is parsed as an int; 0 is success, and any other value is thrown with the
		// reply's ErrorMessage.
		statusCode = Integer.parseInt(responseElement.getFirstChildElement("ResponseCode").getValue());
		if (statusCode != 0)
		{
			responseMsg = responseElement.getFirstChildElement("ErrorMessage").getValue();
			throw new VelnemexException(statusCode, responseMsg);
		}
                return responseElement;
	}
}
