/*
 * Answers sales questions about products by embedding the question, ranking every stored product
 * by cosine similarity and sending the conversation with a Notas block to a chat-style endpoint.
 * findProductsByQuestion adds a system instruction and fills two numbered note slots. Each slot
 * gets either a product's name, description and country or a fixed unavailable message, and the
 * messages are then posted to openai.urlAnswer2. generateEmbeddingsForProducts writes the
 * embeddings that ranking reads, using the same labelled text that appears in the notes.
 */
package ec.tws2.back.lhia.service.impl;

import ec.tws2.back.lhia.dao.ProductMotorolaDAO;
import ec.tws2.back.lhia.data.Conversacion;
import ec.tws2.back.lhia.entity.ProductMotorola;
import ec.tws2.back.lhia.service.ProductMotorolaRepository;
import ec.tws2.back.lhia.util.UtilLhia;

import java.time.Instant;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class ProductMotorolaRepositoryImpl implements ProductMotorolaRepository {
	private Logger log = Logger.getLogger(ProductMotorolaRepositoryImpl.class.getName());
	UtilLhia util = new UtilLhia();
	/**
	 * System instruction asking for short, clear customer-service answers that take the Notas in
	 * the question into account.
	 */
	String iniTextoNew = "Responde de forma corta, conscisa y clara, actuando como una persona de Atenciòn al cliente especializada en ventas de la empresa Motorola siempre tomando en cuenta las Notas que vienen en la pregunta";

	@Autowired
	private ProductMotorolaDAO productoDAO;

	@Value("${openai.apiKey}")
	private String apiKey;
	@Value("${openai.url}")
	private String url;
	@Value("${openai.urlAnswer2}")
	private String urlAnswer2;
	@Value("${openai.modelAnswer2}")
	private String modelAnswer2;

	private final RestTemplate restTemplate = new RestTemplate();

	@PostConstruct
	public void init() {

	}

	@Override
	public String findProductsByQuestion(String question, List<Conversacion> lstConversation) {

		// The caller's list is modified: this call adds the system turn at index 0 and later a
		// user turn at the end.
		lstConversation.add(0, new Conversacion("system", iniTextoNew));
		// A Notas header takes the place of a context header here; slot 0 holds
		// obtenerUltimaRespuesta's result, so products start at 1.
		String promptPrincipal = question + "\nNotas:\n" + "0)" + util.obtenerUltimaRespuesta(lstConversation) + "\n";
		String embedding = generateEmbedding(question);
		log.info("--------------------llego acaaaaaaaaaaaaaaaaaa " + Instant.now());
		List<ProductMotorola> products =  obtenerPrompts();
		log.info("--------------------pasooooooooooooooooooooooooooooo " + Instant.now());
		for (ProductMotorola product : products) {
			double similarity = util.cosineSimilarity(embedding, product.getEmbedding());
			product.setScore(similarity);
		}

		// The reversed arguments give descending order by score.
		Comparator<ProductMotorola> scoreComparator = (p1, p2) -> Double.compare(p2.getScore(), p1.getScore());
		Collections.sort(products, scoreComparator);
		// The top two products, or fewer if the table holds fewer.
		for (int i = 0; i < Math.min(2, products.size()); i++) {
			// Uses the same Nombre, Descripcion and Pais labels as the text embedded in
			// generateEmbeddingsForProducts, so the model sees the fields that produced the match.
			String prompt = (i + 1) + "):Nombre: " + products.get(i).getName() + " Descripcion: "
					+ products.get(i).getDescription() + " Pais: " + products.get(i).getPais() +"\n";
			log.info("PRODUCTO:" + products.get(i).getName() + "/ SCORE:" + products.get(i).getScore());
			// The threshold is 0.77, as for the car dealer and Fybeca V3; the others use 0.78 or 0.80.
			if (products.get(i).getScore() >= .77) {
				// With scores 0.80 and 0.76, slot 1 gets this product line and slot 2 gets the
				// unavailable text; every examined slot receives one line or the other.
				promptPrincipal = promptPrincipal.concat(prompt);
			} else {
				promptPrincipal = promptPrincipal.concat((i + 1)
						+ ")No disponemos de ese producto, en TWS2 nos dedicamos a la venta de vehiculos de todo tipo. Si desea hacer alguna compra puede contactarnos al Telf:070000000 Cel:0990000000 o visitar nuestra tienda en Avenida Ejemplo y Calle Ficticia cuarto piso edificio central oficina 100.\n");
			}
		}
		// The whole list, including turns the caller kept, is sent as chat messages.
		lstConversation.add(new Conversacion("user", promptPrincipal));
		String answer = respondePreguntasV2(lstConversation);

		return answer;
	}

	/**
	 * Embeds each product from listadoProductosNG using its labelled name, description and
	 * country, sets generado to 1 and saves it right after its own request. A failing call ends
	 * the loop after the earlier saves.
	 */
	@Override
	public void generateEmbeddingsForProducts() {
		List<ProductMotorola> products = productoDAO.listadoProductosNG();
		for (ProductMotorola product : products) {
			String prompt = "Nombre: " + product.getName() + " Descripcion: " + product.getDescription() + " Pais: "
					+ product.getPais();
			log.info(prompt);
			String response = generateEmbedding(prompt);
			log.info("Embedding=" + response);

			product.setEmbedding(response);
			product.setGenerado(1L);
			productoDAO.save(product);
		}
	}

	/**
	 * No max_tokens is sent, so the endpoint's default limit applies. The full response JSON is
	 * logged before choices[0].message.content is returned.
	 */
	private String respondePreguntasV2(List<Conversacion> lstConversation) {
		Map<String, Object> requestBody = new HashMap<>();
		requestBody.put("model", modelAnswer2);
		requestBody.put("messages", lstConversation);

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.set("Authorization", "Bearer " + apiKey);

		HttpEntity<Map<String, Object>> request = new HttpEntity<>(requestBody, headers);
		ResponseEntity<Map> response = restTemplate.postForEntity(urlAnswer2, request, Map.class);
		JSONObject responseJson = new JSONObject(response.getBody());
		log.info("---------------------------------------------------------");
		log.info(responseJson + "");
		JSONArray choicesArray = responseJson.getJSONArray("choices");
		JSONObject choiceObj = (JSONObject) choicesArray.get(0);
		JSONObject messageObj = (JSONObject) choiceObj.get("message");
		String text = (String) messageObj.get("content");

		return text;
	}

	/**
	 * Requests an embedding for the text and returns parseEmbedding's string form, which is the
	 * form stored on products and compared during ranking.
	 */
	public String generateEmbedding(String prompt) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("input", prompt);
		jsonObject.put("model", "text-embedding-ada-002");

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.set("Authorization", "Bearer " + apiKey);

		HttpEntity<String> requestEntity = new HttpEntity<>(jsonObject.toString(), headers);
		ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity,
				String.class);
		JSONObject responseJson = new JSONObject(responseEntity.getBody());
		JSONArray embeddingArray = responseJson.getJSONArray("data");
		// join places the separator between data entries; with a single entry, the result is that
		// entry's JSON text.
		String embedding = embeddingArray.join("embedding");

		return util.parseEmbedding(embedding);

	}

	/**
	 * Returns every product row; findProductsByQuestion sets scores on these objects and sorts the
	 * list in place.
	 */
	@Override
	public List<ProductMotorola> obtenerPrompts() {
		return productoDAO.findAll();
	}

}
