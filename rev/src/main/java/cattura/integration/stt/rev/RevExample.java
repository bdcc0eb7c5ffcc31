package cattura.integration.stt.rev;

import cattura.utils.parsing.JSON;

import com.cattura.share.processor.data_provider.elements.Transcript;
import com.cattura.share.processor.data_provider.elements.Word;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Example of the library calls the plug-in does not make: a multipart upload, a caption order and a
 * transcription order under one client ref, then, once both are complete, the SubRip captions, an
 * attachment's metadata and the parsed transcript with its words and autocomplete keys.
 * Rev's address comes from the system property rev.url.
 */
public final class RevExample {

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		if (args.length != 5) {
			System.err.println("usage: RevExample <client key> <user key> <media file> <duration sec> <client ref>");
			System.exit(2);
		}
		RevAPI rev = new RevAPI(args[0], args[1], false);
		JSON json = new JSON.Default();
		int durationSec = Integer.parseInt(args[3]);
		String clientRef = args[4];

		String location = rev.upload(false, new File(args[2]), RevAPI.CONTENT_TYPE.VIDEO.MP4, progress -> { });
		System.out.println("Uploaded " + args[2] + " as " + location);
		rev.placeCaptionOrder(location, durationSec, clientRef, List.of(RevAPI.CAPTION.SUB_RIP.FORMAT));
		rev.placeTranscriptionOrder(location, durationSec, clientRef, true, false, false);
		System.out.println("Ordered captions and a transcript for client ref " + clientRef + "; waiting for them to complete");

		List<Map<String, Object>> orders = rev.getOrderForClientRef(clientRef);
		while (orders.stream().anyMatch(order -> !"Complete".equals(order.get("status")))) {
			Thread.sleep(2000);
			orders = rev.getOrderForClientRef(clientRef);
		}

		for (Map<String, Object> order : orders) {
			String orderNum = (String) order.get("order_number");
			Map<String, Object> full = json.parse(rev.getOrderForOrderNumber(orderNum).getBody(), Map.class).getOrRethrow();
			for (Map<String, Object> attachment : (List<Map<String, Object>>) full.get("attachments")) {
				String id = (String) attachment.get("id");
				System.out.println("\n== Order " + orderNum + ", attachment " + rev.getAttachmentMetadata(id).getBody());
				if ("caption".equals(attachment.get("kind"))) {
					System.out.println(rev.getCaptionAttachment(id, "x-subrip").getBody());
					continue;
				}
				Transcript transcript = Transcription.parseRevTranscription(rev.getTranscriptionAttachment(id).getBody(), durationSec * 1000);
				System.out.println("Words: " + Transcription.toWords(transcript, true).stream().map(Word::getText).collect(Collectors.joining("|")));
				System.out.println("Autocomplete keys: " + new TreeSet<>(Autocomplete.toTrie(transcript, false).getChars().keySet()));
			}
		}
		System.exit(0);
	}
}
