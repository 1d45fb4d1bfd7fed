package ec.tws2.back.lhia;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cache.CacheManager;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import openai.OpenAiStub;

/**
 * Each endpoint through the whole application, on PostgreSQL and the OpenAI stand-in, whose
 * replies repeat the last user message: an answer shows the context that the service built.
 */
@SpringBootTest
@AutoConfigureMockMvc
class LhiaApplicationTests {
	static HttpServer openAi;

	@Autowired
	MockMvc mvc;
	@Autowired
	JdbcTemplate jdbc;
	@Autowired
	CacheManager cacheManager;

	@DynamicPropertySource
	static void openAiEnEstaMaquina(DynamicPropertyRegistry registry) throws IOException {
		openAi = OpenAiStub.start(0);
		registry.add("openai.baseUrl", () -> "http://localhost:" + openAi.getAddress().getPort());
	}

	@AfterAll
	static void detener() {
		openAi.stop(0);
	}

	@BeforeEach
	void limpiar() {
		jdbc.execute("TRUNCATE product, product_fybeca, product_artisco, product_motorola, product_vehiculos, "
				+ "t_conversacion, t_conversacion_detalle, pdfs RESTART IDENTITY");
		cacheManager.getCacheNames().forEach(nombre -> cacheManager.getCache(nombre).clear());
	}

	String preguntar(String ruta, String cuerpo) throws Exception {
		String json = mvc.perform(post(ruta).with(httpBasic("user", "user")).contentType(MediaType.APPLICATION_JSON).content(cuerpo))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		return new JSONObject(json).optString("respuesta", null);
	}

	void generarEmbeddings(String cliente) throws Exception {
		mvc.perform(get("/" + cliente + "/generaEmb").with(httpBasic("admin", "admin"))).andExpect(status().isOk());
	}

	// The body carries no lstConversation: ClienteConsumo starts with an empty list. The matching
	// product fills slot 1; the others score below the threshold, so slot 2 holds the fallback.
	@ParameterizedTest
	@CsvSource(delimiter = '|', quoteCharacter = '"', value = {
			"tecnologia|product|INSERT INTO product (description, generado) VALUES ('Laptop Lenovo ThinkPad E14 Intel Core i5 16GB RAM', 0), ('Monitor Samsung 27 pulgadas curvo', 0), ('Impresora Epson EcoTank multifuncional', 0)|Tienen laptop Lenovo ThinkPad E14 Intel Core i5 16GB RAM?|1)Laptop Lenovo ThinkPad E14 Intel Core i5 16GB RAM",
			"lartizco|product_artisco|INSERT INTO product_artisco (description, generado) VALUES ('Taladro percutor Bosch 650W con maletin', 0), ('Martillo de acero Stanley 16 onzas', 0), ('Pintura latex blanca galon', 0)|Tienen taladro percutor Bosch 650W con maletin?|1)Taladro percutor Bosch 650W con maletin",
			"motorola|product_motorola|INSERT INTO product_motorola (name, description, pais, generado) VALUES ('Moto G84', 'telefono celular 256GB', 'Ecuador', 0), ('Edge 40', 'smartphone pantalla curva', 'Colombia', 0)|Moto G84 telefono celular 256GB Ecuador|1):Nombre: Moto G84 Descripcion: telefono celular 256GB Pais: Ecuador",
			"consesionaria|product_vehiculos|INSERT INTO product_vehiculos (name, description, generado) VALUES ('Kia Sportage', 'SUV gasolina automatica', 0), ('Chevrolet Sail', 'sedan manual economico', 0)|Kia Sportage SUV gasolina automatica|1):Nombre: Kia Sportage Descripcion: SUV gasolina automatica" })
	void generaEmbYRespondeConElProducto(String cliente, String tabla, String productos, String pregunta, String contexto) throws Exception {
		int filas = jdbc.update(productos);
		generarEmbeddings(cliente);
		assertThat(jdbc.queryForObject("SELECT count(*) FROM " + tabla + " WHERE generado = 1 AND embedding LIKE '%,%'", Integer.class)).isEqualTo(filas);

		String respuesta = preguntar("/" + cliente + "/questionV2", new JSONObject().put("question", pregunta).toString());
		assertThat(respuesta).startsWith(pregunta).contains(contexto + "\n2)No disponemos de ese producto");
	}

	void cargarFybeca() throws Exception {
		jdbc.update("INSERT INTO product_fybeca (description, principio_activo, generado) VALUES "
				+ "('FINALIN FORTE TABLETAS CAJA X 24', 'paracetamol cafeina', 0), ('BUPREX 400 MG CAPSULAS', 'ibuprofeno', 0), "
				+ "('VITAMINA C EFERVESCENTE TUBO X 10', 'acido ascorbico', 0)");
		generarEmbeddings("fybeca");
	}

	@Test
	void fybecaV2RespondeConElProductoPorElEndpointDeCompletions() throws Exception {
		cargarFybeca();
		assertThat(preguntar("/fybeca/questionV2", "{\"question\": \"finalin forte tabletas caja x 24 principio activo paracetamol cafeina\", \"lstConversation\": []}"))
				.contains("1)FINALIN FORTE TABLETAS CAJA X 24\n");
	}

	@Test
	void fybecaV2SinCoincidenciaDiceQueNoHayElProducto() throws Exception {
		cargarFybeca();
		assertThat(preguntar("/fybeca/questionV2", "{\"question\": \"Venden llantas de bicicleta?\", \"lstConversation\": []}"))
				.contains("1)Al parecer por ahora no disponemos de ese producto");
	}

	@Test
	void fybecaV3GuardaLaConversacionYNoRepiteElProducto() throws Exception {
		cargarFybeca();
		String cuerpo = "{\"question\": \"finalin forte tabletas caja x 24 principio activo paracetamol cafeina\", \"id\": \"c-1\"}";
		String sql = "SELECT d.codigo FROM t_conversacion c JOIN t_conversacion_detalle d ON d.id_conversacion = c.id_conversacion "
				+ "WHERE c.identificador = 'c-1' ORDER BY d.id_conversacion_detalle";

		assertThat(preguntar("/fybeca/questionV3", cuerpo)).contains("1)FINALIN");
		assertThat(jdbc.queryForList(sql, Long.class)).containsExactly(1L, 2L, 3L);

		assertThat(preguntar("/fybeca/questionV3", cuerpo)).doesNotContain("1)FINALIN");
		assertThat(jdbc.queryForList(sql, Long.class)).containsExactly(1L, 2L, 3L, 4L, 5L);
	}

	@Test
	void fybecaGetClienteDevuelveUnCuerpoDeEjemplo() throws Exception {
		mvc.perform(get("/fybeca/getCliente").with(httpBasic("admin", "admin"))).andExpect(status().isOk())
				.andExpect(jsonPath("$.question").value("Tienen finalin?"))
				.andExpect(jsonPath("$.id").value("6b8f052e-37f1-4e7c-8f2c-48c0b9f986c7"));
	}

	@Test
	void induramaRespondeYGuardaElIntercambioEnLaConversacion001() throws Exception {
		jdbc.update("INSERT INTO product (description, generado) VALUES ('Refrigeradora Indurama RI 480 Croma', 0), ('Cocina Indurama Quantum 4 quemadores', 0)");
		generarEmbeddings("indurama");
		String pregunta = "Tienen refrigeradora Indurama RI 480 Croma?";

		String respuesta = preguntar("/indurama/questionV2", "{\"question\": \"" + pregunta + "\"}");
		assertThat(respuesta).contains("1)Refrigeradora Indurama RI 480 Croma\n");
		assertThat(jdbc.queryForList("SELECT d.rol || ':' || d.mensaje FROM t_conversacion c JOIN t_conversacion_detalle d ON d.id_conversacion = c.id_conversacion "
				+ "WHERE c.identificador = '001' ORDER BY d.codigo", String.class)).containsExactly("user:" + pregunta, "assistant:" + respuesta);
	}

	@Test
	void induramaRespondeConErrorCuandoNoPuedeResponder() throws Exception {
		// A product without its embedding makes the ranking fail.
		jdbc.update("INSERT INTO product (description, generado) VALUES ('Lavadora Indurama 18 kg', 0)");
		mvc.perform(post("/indurama/questionV2").with(httpBasic("user", "user")).contentType(MediaType.APPLICATION_JSON)
				.content("{\"question\": \"Tienen lavadora?\"}")).andExpect(status().isInternalServerError());
	}

	@Test
	void sinCredencialesEs401YUnUsuarioEnUnEndpointDeAdminEs403() throws Exception {
		mvc.perform(get("/tecnologia/generaEmb")).andExpect(status().isUnauthorized());
		mvc.perform(get("/tecnologia/generaEmb").with(httpBasic("user", "user"))).andExpect(status().isForbidden());
		mvc.perform(get("/fybeca/generaEmb").with(httpBasic("user", "user"))).andExpect(status().isForbidden());
	}

	@Test
	void cargaPdfsGuardaElTextoDeCadaPdf(@TempDir Path carpeta) throws Exception {
		File pdf = carpeta.resolve("manual.pdf").toFile();
		try (PDDocument documento = new PDDocument()) {
			PDPage pagina = new PDPage();
			documento.addPage(pagina);
			try (PDPageContentStream contenido = new PDPageContentStream(documento, pagina)) {
				contenido.beginText();
				contenido.setFont(PDType1Font.HELVETICA, 12);
				contenido.newLineAtOffset(50, 700);
				contenido.showText("Manual del taladro percutor");
				contenido.endText();
			}
			documento.save(pdf);
		}
		mvc.perform(post("/tecnologia/cargaPdfs").with(httpBasic("admin", "admin")).contentType(MediaType.APPLICATION_JSON)
				.content(new JSONArray(List.of(pdf.getPath())).toString())).andExpect(status().isOk());
		assertThat(jdbc.queryForList("SELECT filename || ':' || btrim(text, E' \\r\\n') FROM pdfs", String.class))
				.containsExactly("manual.pdf:Manual del taladro percutor");
		// The file is no longer held open by the service.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertThat(fd.getCanonicalPath()).isNotEqualTo(pdf.getCanonicalPath());
		}
	}
}
