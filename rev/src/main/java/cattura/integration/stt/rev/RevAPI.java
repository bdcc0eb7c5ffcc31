/*
 * Client for the Rev REST API: uploading media, placing transcription and caption orders, listing
 * and cancelling orders, and fetching attachments. Ordinary calls go from post or get into
 * request, which adds the authorization header and any extra headers, and then into execute.
 * execute runs the call on the shared client, reads the whole body as text, and returns a
 * Response, or throws RuntimeException for status 400 and above. upload builds its own request,
 * wraps the entity to report progress, and runs execute on the executor so that an interrupted
 * caller can abort the transfer. Order bodies are built as insertion-ordered maps and serialized
 * with _json.
 */
package cattura.integration.stt.rev;

import cattura.utils.io.streams.ProgressTrackingOutputStream;
import cattura.utils.parsing.JSON;

import com.google.common.collect.Maps;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Logger;

import jodd.util.StringUtil;

import lombok.Value;
import lombok.val;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

public final class RevAPI {

	public static final String NAME = RevAPI.class.getSimpleName();
	public static final Logger LOGGER = Logger.getLogger(NAME);

	/**
	 * Host names only; the constructor adds the scheme and the /api/v1/ path.
	 */
	private static final class URL {
		private static final String PRODUCTION = "www.rev.com";
		private static final String API_SANDBOX = "api-sandbox.rev.com";
	}

	private static final class HEADER {
		private static final BasicHeader ACCEPT_JSON = new BasicHeader("Accept", "application/json");
		private static final BasicHeader CONTENT_TYPE_JSON = new BasicHeader("Content-Type", "application/json");
	}

	/**
	 * Values for upload's mediaType argument; the multipart branch of upload ignores that argument
	 * and always sends the video MP4 value.
	 */
	public static final class CONTENT_TYPE {
		public static final class AUDIO {
			public final static String AAC = "audio/aac";
			public final static String MP3 = "audio/mp3";
			public final static String MP4 = "audio/mp4";
			public final static String MP4A = "audio/mp4a";
		}

		public static final class VIDEO {
			public final static String MP4 = "video/mp4";
		}
	}

	/**
	 * Each FORMAT is a name for the output_file_formats list of placeCaptionOrder, paired with its
	 * MIME type.
	 */
	public static final class CAPTION {
		public static final class SUB_RIP {
			public static final String FORMAT = "SubRip";
			public static final String MEDIA_TYPE = "application/x-subrip";
		}

		public static final class SCC {
			public static final String FORMAT = "Scc";
			public static final String MEDIA_TYPE = "text/x-scc";
		}

		public static final class MCC {
			public static final String FORMAT = "Mcc";
			public static final String MEDIA_TYPE = "text/x-mcc";
		}

		public static final class TTML {
			public static final String FORMAT = "Ttml";
			public static final String MEDIA_TYPE = "application/ttml+xml";
		}

		public static final class QT_TEXT {
			public static final String FORMAT = "QTtext";
			public static final String MEDIA_TYPE = "application/x-quicktime-timedtext";
		}

		public static final class TRANSCRIPT {
			public static final String FORMAT = "Transcript";
			public static final String MEDIA_TYPE = "text/x-rev-transcript";
		}

		public static final class WEB_VTT {
			public static final String FORMAT = "WebVtt";
			public static final String MEDIA_TYPE = "text/vtt";
		}

		public static final class DFXP {
			public static final String FORMAT = "Dfxp";
			public static final String MEDIA_TYPE = "application/ttaf+xml";
		}

		public static final class CHEETAH_CAP {
			public static final String FORMAT = "CheetahCap";
			public static final String MEDIA_TYPE = "application/x-cheetah-cap";
		}

		public static final class STL {
			public static final String FORMAT = "Stl";
			public static final String MEDIA_TYPE = "text/x-stl";
		}

		public static final class AVID_DS {
			public static final String FORMAT = "AvidDs";
			public static final String MEDIA_TYPE = "text/vnd.avid-ds";
		}

		public static final class AVID_DVD {
			public static final String FORMAT = "AvidDvd";
			public static final String MEDIA_TYPE = "text/vnd.avid-dvd";
		}

		public static final class FB_SUB_RIP {
			public static final String FORMAT = "FacebookSubRip";
			public static final String MEDIA_TYPE = "text/x-facebook-srt";
		}
	}

	/**
	 * execute throws for every status from 400 up before a Response is built, so callers only ever
	 * receive codes below 400, and the ERROR values appear only inside exception messages.
	 */
	public static final class CODE {
		public static final class SUCCESS {
			public static final int GET = 200;
			public static final int POST_NEW_ENTITY = 201;
			public static final int POST_OPERATION = 204;
		}

		public static final class ERROR {
			public static final int INVALID_DATA = 400;
			public static final int NOT_AUTH = 401;
			public static final int INVALID_OP = 403;
			public static final int NOT_FOUND = 404;
			public static final int TOO_MANY_REQ = 429;
			public static final int REV_ERR = 500;
			public static final int REV_DOWN = 503;
		}
	}

	/**
	 * Used only by upload; its request runs on a pool thread while the caller blocks in get, and
	 * the cached pool makes threads on demand and reuses idle ones.
	 */
	private final ExecutorService _executor = Executors.newCachedThreadPool();
	private final HttpClient _client = new DefaultHttpClient();
	private final JSON _json = new JSON.Default();
	private Logger _logger = LOGGER;

	/**
	 * Always ends with "/api/v1/", so operation paths such as "orders" are appended without a
	 * leading slash.
	 */
	private final String _reqPrefix;
	private final BasicHeader _authHeader;

	/**
	 * The asserts are checked only when the JVM runs with assertions enabled; otherwise empty keys
	 * go straight into the header. The header value has the form "Rev abc:xyz" for client key abc
	 * and user key xyz.
	 */
	public RevAPI(String clientAPIKey, String userAPIKey, boolean isProduction) {
		assert !StringUtil.isEmpty(clientAPIKey);
		assert !StringUtil.isEmpty(userAPIKey);

		// Assumes https, unless the system property rev.url names another base address (such as
		// http://localhost:8089)
		_reqPrefix = System.getProperty("rev.url", "https://" + (isProduction ? URL.PRODUCTION : URL.API_SANDBOX)) + "/api/v1/";
		_authHeader = new BasicHeader("Authorization", "Rev " + clientAPIKey + ":" + userAPIKey);
	}

	/**
	 * bytesWritten counts file bytes only, and progress is that count divided by the file length.
	 */
	@Value
	public static class UploadProgress {
		File _file;
		long _bytesWritten;
		double _progress;
	}

	/**
	 * @param isDirect
	 *          Determine which upload method to use
	 * @param file
	 *          File to upload
	 * @param mediaType
	 *          Media type of file being uploaded
	 * @param progressFn Called as file uploads
	 * @return uri for uploaded file
	 * @throws InterruptedException
	 * @throws FileNotFoundException
	 */
	public String upload(boolean isDirect, File file, String mediaType, Consumer<UploadProgress> progressFn) throws InterruptedException, FileNotFoundException {
		// Only the authorization header is added here; upload bypasses request, so the JSON
		// headers and the shared helpers are not used.
		val request = new HttpPost(_reqPrefix + "inputs");
		request.addHeader(_authHeader);

		HttpEntity entity;

		if (isDirect) {
			request.addHeader("Content-Disposition", "form-data; filename=" + file.getName());
			request.addHeader("Content-Type", mediaType);

			// Here the entity length equals the file length, so the overhead computed in writeTo
			// is 0 and progress follows the raw byte count.
			entity = new FileEntity(file);
		} else {
			// The Content-Type header, with its boundary, comes from the multipart entity.
			request.addHeader("Postman-Token", "9fbdc291-daa4-455d-b8d4-4ba16b9efcfe");
			request.addHeader("cache-control", "no-cache");

			// The file is sent as one binary part beside two text parts; those parts and the
			// boundaries make the entity longer than the file.
			entity = MultipartEntityBuilder.create()
					.setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
					.addTextBody("Content-Type", CONTENT_TYPE.VIDEO.MP4) // TODO Make generic (captions)
					.addPart("Content-Disposition", new StringBody("form-data; filename=" + file.getName(), ContentType.MULTIPART_FORM_DATA))
					.addBinaryBody("BODY", file, ContentType.DEFAULT_BINARY, file.getName())
					.build();
		}

		val fileLength = file.length();

		// Progress is estimated by subtracting the non-file overhead from the bytes written so
		// far. For an entity of 1,000,500 bytes around a 1,000,000-byte file the overhead is 500:
		// after 300 bytes the report is 0 bytes, and after 500,500 bytes it is 500,000 bytes, or
		// 0.5. An empty file gives 0.0/0, which is NaN.
		HttpEntity progressEntity = new HttpEntityWrapper(entity) {
			@Override
			public void writeTo(OutputStream out) throws IOException {
				// Low-precision estimation of how many bytes are sent in the headers.
				// We assume everything else is the form data.
				val sizeOfEverythingElse = getContentLength() - fileLength;

				// The tracking stream's callback value is treated as a byte count; Math.max keeps
				// the report at 0 while only overhead has been written.
				super.writeTo(new ProgressTrackingOutputStream(out, (progress) -> {
					val fileTransferred = Math.max(0L, progress - sizeOfEverythingElse);
					progressFn.accept(new UploadProgress(file, fileTransferred, (double) fileTransferred / fileLength));
				}));

				// The whole entity has been handed to the output stream, so report completion.
				progressFn.accept(new UploadProgress(file, fileLength, 1));
			}
		};

		request.setEntity(progressEntity);

		try {
			// execute runs on a pool thread and get blocks until it returns; an error status
			// arrives as an ExecutionException and is wrapped again in RuntimeException.
			Response response = _executor.submit(() -> execute(request)).get();
			// getFirstHeader returns null when the response has no Location header, and the
			// getValue call below then throws NullPointerException.
			val location = response.getRes().getFirstHeader("Location");
			_logger.info(response.getStatusCode() + " : " + response.getStatusMsg() + " : " + location);
			return location.getValue();
		} catch (InterruptedException exception) {
			// abort stops the in-flight HTTP request, so the pool thread stops writing the file
			// before the interruption is passed on.
			request.abort();
			throw exception;
		} catch (ExecutionException exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Builds the body sketched below and POSTs it to "orders" with a JSON content type. client_ref
	 * is left out when clientRef is null or empty. The single input goes in a one-element list
	 * under "inputs", and its length is sent as audio_length_seconds.
	 */
	public Response placeTranscriptionOrder(String uri, int durationSec //
			, String clientRef //
			, boolean timestampPerWord //
			, boolean verbatim // TODO Optional
			, boolean rush // TODO Optional
	) throws UnsupportedEncodingException {
		assert !StringUtil.isEmpty(uri);
		assert durationSec > 0;

		// @formatter:off
		/*
{
  "client_ref": "<client ref>",
  "transcription_options": {
    "timestamps": false,
    "verbatim": false,
    "rush": true,
    "inputs": [
      {
        "uri": "<uri returned by upload>",
        "audio_length_seconds": 21
      }
    ]
  }
}
		 */
		// @formatter:on
		Map<String, Object> input = Maps.newLinkedHashMap();
		input.put("uri", uri);
		input.put("audio_length_seconds", durationSec);

		Map<String, Object> transcriptionOptions = Maps.newLinkedHashMap();
		transcriptionOptions.put("timestamps", timestampPerWord);
		transcriptionOptions.put("verbatim", verbatim);
		transcriptionOptions.put("rush", rush);
		transcriptionOptions.put("inputs", Arrays.asList(input));

		Map<String, Object> json = Maps.newLinkedHashMap();
		putIfNotEmpty("client_ref", clientRef, json);
		json.put("transcription_options", transcriptionOptions);
		// The map is stringified twice, once for the log and once for the entity.
		_logger.info(_json.stringify(json).getVal());

		// The StringEntity constructor is what may throw the declared
		// UnsupportedEncodingException.
		val entity = new StringEntity(_json.stringify(json).getVal());
		Response res = post("orders", entity, HEADER.CONTENT_TYPE_JSON);
		_logger.info(res.log());
		return res;
	}

	/**
	 * Same flow as placeTranscriptionOrder, but the options sit under caption_options, the length
	 * is sent as video_length_seconds, and the formats collection is serialized as a JSON array.
	 */
	public Response placeCaptionOrder(String uri, int durationSec //
			, String clientRef //
			, Collection<String> outputFileFormats // TODO Use proper type
	) throws UnsupportedEncodingException {
		assert !StringUtil.isEmpty(uri);
		assert durationSec > 0;
		assert outputFileFormats != null && outputFileFormats.size() > 0;

		// @formatter:off
		/*
{
  "client_ref": "<client ref>",
  "caption_options": {
    "output_file_formats": [
      "SubRip"
    ],
    "inputs": [
      {
        "uri": "<uri returned by upload>",
        "video_length_seconds": 21
      }
    ]
  }
}
		 */
		// @formatter:on
		Map<String, Object> input = Maps.newLinkedHashMap();
		input.put("uri", uri);
		input.put("video_length_seconds", durationSec);

		Map<String, Object> captionOptions = Maps.newLinkedHashMap();
		captionOptions.put("output_file_formats", outputFileFormats);
		captionOptions.put("inputs", Arrays.asList(input));

		Map<String, Object> json = Maps.newLinkedHashMap();
		putIfNotEmpty("client_ref", clientRef, json);
		json.put("caption_options", captionOptions);
		_logger.info(_json.stringify(json).getVal());

		val entity = new StringEntity(_json.stringify(json).getVal());
		Response res = post("orders", entity, HEADER.CONTENT_TYPE_JSON);
		_logger.info(res.log());
		return res;
	}

	public Response getOrderForOrderNumber(String orderNum) {
		val res = get("orders/" + orderNum, HEADER.ACCEPT_JSON);
		_logger.info(res.log());
		return res;
	}

	private static final int PAGE_SIZE = 100;

	/**
	 * Reads page 0 to learn total_count, then keeps requesting further pages and appends their
	 * orders to the list parsed from page 0, which is returned.
	 */
	public List<Map<String, Object>> getAllOrdersForUser() {
		int pageNum = 0;
		Response res = getOrdersForUser(pageNum);
		Map<String, Object> json = _json.parse(res.getBody(), Map.class).getOrRethrow();
		int totalCount = (int) json.get("total_count");

		List<Map<String, Object>> orders = (List<Map<String, Object>>) json.get("orders");

		// The check uses pageNum before its increment and then fetches the incremented page. With
		// total_count 150: 150 > 0 fetches page 1, 150 > 100 fetches page 2, and 150 > 200 stops.
		while (totalCount > pageNum++ * PAGE_SIZE) {
			res = getOrdersForUser(pageNum);
			json = _json.parse(res.getBody(), Map.class).getOrRethrow();
			orders.addAll((List<Map<String, Object>>) json.get("orders"));
		}

		return orders;
	}

	public List<Map<String, Object>> getOrderForClientRef(String clientRef) {
		// Only one page is requested, so at most PAGE_SIZE orders come back. clientRef is URL-encoded
		// into the query.
		val res = get("orders?clientRef=" + URLEncoder.encode(clientRef, StandardCharsets.UTF_8) + "&pageSize=" + PAGE_SIZE, HEADER.ACCEPT_JSON);
		// Parses the body as a JSON object and returns its "orders" list directly.
		Map<String, Object> json = _json.parse(res.getBody(), Map.class).getOrRethrow();
		List<Map<String, Object>> orders = (List<Map<String, Object>>) json.get("orders");
		_logger.info(res.log());
		return orders;
	}

	/**
	 * Requests one page of PAGE_SIZE orders; the caller parses the body.
	 */
	public Response getOrdersForUser(int pageNum) {
		val res = get("orders?page=" + pageNum + "&pageSize=" + PAGE_SIZE, HEADER.ACCEPT_JSON);
		_logger.info(res.log());
		return res;
	}

	/**
	 * Sends no entity and no extra headers; an answer with no entity yields a Response whose body
	 * is "".
	 */
	public Response cancelOrder(String orderNum) {
		val res = post("orders/" + orderNum + "/cancel", null);
		_logger.info(res.log());
		return res;
	}

	public Response getAttachmentMetadata(String attachmentId) {
		val res = get("attachments/" + attachmentId, HEADER.ACCEPT_JSON);
		_logger.info(res.log());
		return res;
	}

	/**
	 * Unlike the other getters, this one returns the response without logging it.
	 */
	public Response getTranscriptionAttachment(String attachmentId) {
		return get("attachments/" + attachmentId + "/content", new BasicHeader("Accept", "application/json+rev-transcript"));
	}

	/**
	 * The Accept value is "application/" followed by outputFileFormat exactly as passed.
	 */
	public Response getCaptionAttachment(String attachmentId, String outputFileFormat) {
		val res = get("attachments/" + attachmentId + "/content", new BasicHeader("Accept", "application/" + outputFileFormat));
		_logger.info(res.log());
		return res;
	}

	/**
	 * Skips null and empty values, so the key is absent from the JSON rather than sent blank.
	 */
	private static void putIfNotEmpty(String key, String value, Map<String, Object> map) {
		if (StringUtil.isEmpty(value)) return;
		map.put(key, value);
	}

	/**
	 * A null entity sends a POST without a body.
	 */
	private Response post(String operation, HttpEntity entity, Header... headers) {
		val req = new HttpPost(_reqPrefix + operation);
		if (entity != null) req.setEntity(entity);
		return request(req, headers);
	}

	private Response get(String operation, Header... headers) {
		val req = new HttpGet(_reqPrefix + operation);
		return request(req, headers);
	}

	/**
	 * The authorization header is added first, then each extra header in the order given; an empty
	 * headers array adds only authorization.
	 */
	private Response request(HttpUriRequest req, Header... headers) {
		req.addHeader(_authHeader);

		Arrays.stream(headers).forEach(header -> {
			req.addHeader(header);
		});

		return execute(req);
	}

	/**
	 * Reads the entire body before the status check, so error messages carry the server's text.
	 * The finally block closes the stream on success and on failure; an IOException while closing
	 * becomes a RuntimeException, which replaces any exception already thrown.
	 */
	private Response execute(HttpUriRequest req)  {
		InputStream in = null;

		try {
			HttpResponse response = _client.execute(req);

			int code = response.getStatusLine().getStatusCode();
			String msg = response.getStatusLine().getReasonPhrase();

			// A 204 No Content answer (a cancel, say) has no entity, so its body is empty.
			HttpEntity entity = response.getEntity();
			in = entity == null ? null : entity.getContent();
			String body = in == null ? "" : CharStreams.toString(new InputStreamReader(in));

			// Every status from 400 up, including 429 and 503, becomes a RuntimeException with
			// code, reason and body; execute does not retry.
			if (code >= 400)
				throw new RuntimeException(code + " " + msg + " " + body);

			return new Response(response, code, msg, body);
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException exception) {
					throw new RuntimeException(exception);
				}
			}
		}
	}

	/**
	 * _res keeps the raw HttpResponse for reading headers such as Location; its content has
	 * already been read into _body and the stream closed.
	 */
	@Value
	public static class Response {

		public String log() {
			return getStatusCode() + " : " + getStatusMsg() + " : " + getBody();
		}

		HttpResponse _res;
		int _statusCode;
		String _statusMsg;
		String _body;
	}
}
