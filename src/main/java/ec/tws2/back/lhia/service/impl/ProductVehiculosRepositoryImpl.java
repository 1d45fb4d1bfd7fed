/*
 * Answers a customer question by retrieval: the question is turned into an embedding through a
 * remote endpoint and compared by cosine similarity with the embedding stored on each product row
 * from findAll. The two best matches are appended as notes to the prompt, or a fixed fallback text
 * when a score is below the threshold, and the conversation is then sent to a chat-completion
 * endpoint whose first reply is returned. Scoring needs a stored embedding on every row, which
 * generateEmbeddingsForProducts fills in. One RestTemplate and the injected key serve both HTTP
 * calls.
 */
package ec.tws2.back.lhia.service.impl;

import ec.tws2.back.lhia.dao.ProductVehiculosDAO;
import ec.tws2.back.lhia.data.Conversacion;
import ec.tws2.back.lhia.entity.ProductVehiculos;
import ec.tws2.back.lhia.service.ProductVehiculosRepository;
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
public class ProductVehiculosRepositoryImpl implements ProductVehiculosRepository {
	private Logger log = Logger.getLogger(ProductVehiculosRepositoryImpl.class.getName());
	UtilLhia util = new UtilLhia();
	/**
	 * System instruction placed at the head of the conversation on every call to
	 * findProductsByQuestion.
	 */
	String iniTextoNew = "Responde de forma clara, en maximo tres lineas y precisa, actuando como una persona de Atencòn al cliente especializada en ventas de vehiculos de todo tipo de la empresa AutoEjemplo "
			+ "siempre tomando en cuenta las Notas que vienen en la pregunta";
	@Autowired
	private ProductVehiculosDAO productoDAO;

	@Value("${openai.apiKey}")
	private String apiKey;
	@Value("${openai.url}")
	private String url;
	@Value("${openai.urlAnswer2}")
	private String urlAnswer2;
	@Value("${openai.modelAnswer2}")
	private String modelAnswer2;

	@Override
	public String findProductsByQuestion(String question, List<Conversacion> lstConversation) {
		// The caller's list is changed in place: the system message goes to index 0 here and the
		// new user message is appended at the end, so callers see both afterwards. Index 0, which
		// obtenerUltimaRespuesta skips, then holds this system message.
		lstConversation.add(0, new Conversacion("system", iniTextoNew));
		// Notes start at 0) with the latest assistant reply, or empty text when there is none, so
		// the product notes below are numbered 1) and 2).
		String promptPrincipal = question + "\nNotas:\n0)"+ util.obtenerUltimaRespuesta(lstConversation) + "\n";// aquí va a ir la respuesta previa
		String embedding = generateEmbedding(question);
		log.info("--------------------llego acaaaaaaaaaaaaaaaaaa " + Instant.now());
		List<ProductVehiculos> products = obtenerPrompts();
		log.info("--------------------pasooooooooooooooooooooooooooooo " + Instant.now());
		// Each stored embedding must be the comma-separated form built by parseEmbedding, with as
		// many values as the question's, or cosineSimilarity fails.
		for (ProductVehiculos product : products) {
			double similarity = util.cosineSimilarity(embedding, product.getEmbedding());
			product.setScore(similarity);
		}
		// The arguments are reversed so the sort is descending by score, best match first.
		Comparator<ProductVehiculos> scoreComparator = (p1, p2) -> Double.compare(p2.getScore(), p1.getScore());
		Collections.sort(products, scoreComparator);
		for (int i = 0; i < Math.min(2, products.size()); i++) {// agregate de acuerdo a cuantos  quieres
			String prompt = (i + 1) + "):Nombre: " + products.get(i).getName() + " Descripcion: "
					+ products.get(i).getDescription() + "\n";
			log.info("PRODUCTO:" + products.get(i).getName() + "/ SCORE:" + products.get(i).getScore());
			// Example: scores 0.81 and 0.70 give note 1) with the first product's name and
			// description and note 2) with the fixed not-available text. Only 0.77 or above counts
			// as a match.
			if (products.get(i).getScore() >= 0.77) {
				promptPrincipal = promptPrincipal.concat(prompt);
			} else {
				promptPrincipal = promptPrincipal.concat((i + 1)
						+ ")No disponemos de ese producto, en AutoEjemplo nos dedicamos a la venta de vehiculos de todo tipo. Si desea hacer alguna compra puede contactarnos al Telf:020000000 Cel:0990000000 o visitar nuestra tienda en "
						+ "Calle Ejemplo y Avenida Muestra cuarto piso edificio ejemplo oficina 101.\n");
			}
		}
		lstConversation.add(new Conversacion("user", promptPrincipal));
		String answer = respondePreguntasV2(lstConversation);
		return answer;
	}

	@Override
	public void generateEmbeddingsForProducts() {
		// Only rows returned by listadoProductosNG are processed. Each gets an embedding of the
		// same Nombre/Descripcion text later used in prompts, is flagged generado=1 and is saved
		// on its own, so if a later call fails, the rows before it stay saved.
		List<ProductVehiculos> products = productoDAO.listadoProductosNG();
		for (ProductVehiculos product : products) {
			String prompt = "Nombre: " + product.getName() + " Descripcion: " + product.getDescription();
			log.info(prompt);
			String response = generateEmbedding(prompt);
			log.info("Embedding=" + response);
			product.setEmbedding(response);
			product.setGenerado(1l);
			productoDAO.save(product);
		}
	}

	@Override
	public List<ProductVehiculos> obtenerPrompts() {
		return productoDAO.findAll();
	}

	private final RestTemplate restTemplate = new RestTemplate();

	/**
	 * Sends the whole conversation with a 240-token reply limit and returns the content of the
	 * first choice. An error status or an empty choices array ends in an exception rather than a
	 * fallback answer.
	 */
	private String respondePreguntasV2(List<Conversacion> lstConversation) {
		Map<String, Object> requestBody = new HashMap<>();
		requestBody.put("model", modelAnswer2);
		requestBody.put("messages", lstConversation);
		requestBody.put("max_tokens", 240);
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + apiKey);
		HttpEntity<Map<String, Object>> request = new HttpEntity<>(requestBody, headers);
		ResponseEntity<Map> response = restTemplate.postForEntity(urlAnswer2, request, Map.class);
		JSONObject responseJson = new JSONObject(response.getBody());
		log.info("---------------------------------------------------------");
		log.info("" + responseJson);
		JSONArray choicesArray = responseJson.getJSONArray("choices");
		JSONObject choiceObj = (JSONObject) choicesArray.get(0);
		JSONObject messageObj = (JSONObject) choiceObj.get("message");
		String text = (String) messageObj.get("content");
		return text;
	}

	@PostConstruct
	public void init() {
	}

	/**
	 * Posts the text to the embedding endpoint with a fixed model name and returns the vector as
	 * comma-separated doubles.
	 */
	public String generateEmbedding(String prompt) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("input", prompt);
		jsonObject.put("model", "text-embedding-ada-002");
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + apiKey);
		HttpEntity<String> requestEntity = new HttpEntity<>(jsonObject.toString(), headers);
		ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);
		JSONObject responseJson = new JSONObject(responseEntity.getBody());
		JSONArray embeddingArray = responseJson.getJSONArray("data");
		// join puts the word "embedding" between the entries of data. With one entry it yields
		// just that entry's JSON object text, whose embedding field parseEmbedding reads.
		String embedding = embeddingArray.join("embedding");
		return util.parseEmbedding(embedding);
	}
}
