/*
 * Helpers for the product service that read the latest assistant or user turn from a conversation
 * list, log a conversation, turn an embedding's JSON array into a comma-separated string, and
 * compute the cosine similarity of two such strings.
 */
package ec.tws2.back.lhia.util;

import ec.tws2.back.lhia.data.Conversacion;

import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilLhia {
	private Logger log = Logger.getLogger(UtilLhia.class.getName());

	public UtilLhia() {
	}

	public void mostrarLista(List<Conversacion> lstConversation) {
		log.info("------------------------------------------------------------------------");
		for (int i = 0; i < lstConversation.size(); i++) {
			log.info("rol:" + lstConversation.get(i).getRole());
			log.info("mensaje:" + lstConversation.get(i).getContent());
			log.info("------------------------------------------------------------------------");
		}
		log.info("------------------------------------------------------------------------");
	}

	/**
	 * Scans backwards from the end and returns the newest assistant content. Index 0 is never
	 * examined, and an empty string comes back when no assistant turn is found.
	 */
	public String obtenerUltimaRespuesta(List<Conversacion> lstConversation) {
		String resp = "";
		for (int i = lstConversation.size() - 1; i > 0; i--) {
			if (lstConversation.get(i).getRole().equals("assistant")) {
				resp = lstConversation.get(i).getContent();
				break;
			}
		}
		return resp;
	}

	/**
	 * Starts one before the last entry, so the final message is skipped. For example, [system,
	 * user A, assistant, user B] returns A. Index 0 is not examined.
	 */
	public String obtenerUltimaPregunta(List<Conversacion> lstConversation) {
		String resp = "";
		for (int i = lstConversation.size() - 2; i > 0; i--) {
			if (lstConversation.get(i).getRole().equals("user")) {
				resp = lstConversation.get(i).getContent();
				break;
			}
		}
		return resp;
	}

	/**
	 * Reads the embedding array of one data entry and joins its values with commas, the format
	 * that cosineSimilarity splits.
	 */
	public String parseEmbedding(String response) {
		JSONObject jsonObject = new JSONObject(response);
		JSONArray jsonArray = jsonObject.getJSONArray("embedding");
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < jsonArray.length(); i++) {
			stringBuilder.append(jsonArray.getDouble(i));
			if (i != jsonArray.length() - 1) {
				stringBuilder.append(",");
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Both strings need the same number of values, since the loop indexes arr2 by arr1's length.
	 * Example: "1,0" and "1,1" give 1/(1·√2) ≈ 0.707.
	 */
	public double cosineSimilarity(String embedding1, String embedding2) {
		double[] arr1 = Stream.of(embedding1.split(",")).mapToDouble(Double::parseDouble).toArray();
		double[] arr2 = Stream.of(embedding2.split(",")).mapToDouble(Double::parseDouble).toArray();
		double dotProduct = 0.0;
		double norm1 = 0.0;
		double norm2 = 0.0;
		for (int i = 0; i < arr1.length; i++) {
			dotProduct += arr1[i] * arr2[i];
			norm1 += Math.pow(arr1[i], 2);
			norm2 += Math.pow(arr2[i], 2);
		}
		// An all-zero vector makes the denominator 0, and the result is NaN.
		return dotProduct / (Math.sqrt(norm1) * Math.sqrt(norm2));
	}
}
