package com.lantevo.scasmartcarassistant;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the "artist - title" that an internet radio stream sends in its ICY metadata.
 */
public class IcyStreamMeta {

	private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");
	private final URL streamUrl;
	private String streamTitle;

	public IcyStreamMeta(URL streamUrl) {
		this.streamUrl = streamUrl;
	}

	/**
	 * The text before " - ", or "" when the title has none.
	 */
	public String getArtist() throws IOException {
		String title = getStreamTitle();
		int separator = title.indexOf(" - ");
		return separator < 0 ? "" : title.substring(0, separator);
	}

	/**
	 * The text after " - ", or the whole title when it has none.
	 */
	public String getTitle() throws IOException {
		String title = getStreamTitle();
		int separator = title.indexOf(" - ");
		return separator < 0 ? title : title.substring(separator + 3);
	}

	/**
	 * Asks for the metadata, skips icy-metaint bytes of audio and reads the block that follows:
	 * its length byte times 16 bytes of text, StreamTitle='...'; among them. The bytes are kept as
	 * ISO-8859-1, which MainActivity decodes again.
	 */
	private String getStreamTitle() throws IOException {
		if (streamTitle == null) {
			HttpURLConnection con = (HttpURLConnection) streamUrl.openConnection();
			con.setRequestProperty("Icy-MetaData", "1");
			con.setConnectTimeout(7000);
			con.setReadTimeout(7000);
			try {
				String metaInt = con.getHeaderField("icy-metaint");
				if (metaInt == null)
					throw new IOException("The stream sends no metadata");
				DataInputStream in = new DataInputStream(con.getInputStream());
				in.readFully(new byte[Integer.parseInt(metaInt.trim())]);
				byte[] block = new byte[in.readUnsignedByte() * 16];
				in.readFully(block);
				Matcher matcher = STREAM_TITLE.matcher(new String(block, "ISO-8859-1"));
				if (!matcher.find())
					throw new IOException("No StreamTitle in the metadata");
				streamTitle = matcher.group(1);
			} finally {
				con.disconnect();
			}
		}
		return streamTitle;
	}
}
