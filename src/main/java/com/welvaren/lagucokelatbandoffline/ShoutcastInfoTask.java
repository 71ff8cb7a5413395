package com.welvaren.lagucokelatbandoffline;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page that a SHOUTcast server serves at /7.html beside the stream's uri. Its body
 * holds "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,currentSong",
 * where the song may hold commas itself. A missing page or one of another form gives
 * LoadResult.empty().
 */
public class ShoutcastInfoTask
	extends TrackInfoTask<String>
{
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	// Some servers answer the page only to browsers.
	private static final String USER_AGENT = "Mozilla/5.0";

	public ShoutcastInfoTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected LoadResult doInBackground(String... uris)
	{
		HttpURLConnection connection = null;
		try
		{
			URL stream = new URL(uris[0]);
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			connection.setRequestProperty("User-Agent", USER_AGENT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return LoadResult.empty();
			}

			StringBuilder page = new StringBuilder();
			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			try
			{
				char[] buffer = new char[1024];
				int count;
				while ((count = reader.read(buffer)) != -1)
				{
					page.append(buffer, 0, count);
				}
			}
			finally
			{
				reader.close();
			}

			Matcher body = BODY.matcher(page);
			if (!body.find())
			{
				return LoadResult.empty();
			}

			String[] fields = body.group(1).trim().split(",", 7);
			if (fields.length < 7)
			{
				return LoadResult.empty();
			}

			return new LoadResult(
				Integer.parseInt(fields[1].trim()),
				Integer.parseInt(fields[0].trim()),
				Integer.parseInt(fields[4].trim()),
				Integer.parseInt(fields[2].trim()),
				Integer.parseInt(fields[3].trim()),
				Integer.parseInt(fields[5].trim()),
				fields[6].trim());
		}
		catch (IOException | RuntimeException e)
		{
			return LoadResult.empty();
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
