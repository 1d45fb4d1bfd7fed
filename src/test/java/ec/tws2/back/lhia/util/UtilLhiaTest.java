package ec.tws2.back.lhia.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import ec.tws2.back.lhia.data.Conversacion;

import java.util.List;

import org.junit.jupiter.api.Test;

class UtilLhiaTest {
	UtilLhia util = new UtilLhia();

	@Test
	void cosineSimilarityEsUnoParaElMismoVectorYCeroParaOrtogonales() {
		assertThat(util.cosineSimilarity("0.3,-0.4,1", "0.3,-0.4,1")).isCloseTo(1.0, within(1e-9));
		assertThat(util.cosineSimilarity("1,0", "0,2")).isCloseTo(0.0, within(1e-9));
	}

	@Test
	void parseEmbeddingDaLaFormaQueLeeCosineSimilarity() {
		String embedding = util.parseEmbedding("{\"object\":\"embedding\",\"index\":0,\"embedding\":[0.1,-0.2]}");
		assertThat(embedding).isEqualTo("0.1,-0.2");
		assertThat(util.cosineSimilarity(embedding, "0.2,-0.4")).isCloseTo(1.0, within(1e-9));
	}

	@Test
	void obtenerUltimaRespuestaDevuelveElUltimoAssistantSinLeerElIndiceCero() {
		assertThat(util.obtenerUltimaRespuesta(List.of(new Conversacion("assistant", "cero"), new Conversacion("user", "p1"),
				new Conversacion("assistant", "r1"), new Conversacion("assistant", "r2"), new Conversacion("user", "p2")))).isEqualTo("r2");
		assertThat(util.obtenerUltimaRespuesta(List.of(new Conversacion("assistant", "cero"), new Conversacion("user", "p1")))).isEmpty();
	}
}
