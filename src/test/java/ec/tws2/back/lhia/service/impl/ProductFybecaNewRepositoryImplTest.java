package ec.tws2.back.lhia.service.impl;

import static org.assertj.core.api.Assertions.assertThat;

import ec.tws2.back.lhia.entity.TConversacionDetalle;

import java.util.List;

import org.junit.jupiter.api.Test;

class ProductFybecaNewRepositoryImplTest {
	ProductFybecaNewRepositoryImpl servicio = new ProductFybecaNewRepositoryImpl();

	@Test
	void getPromptsCadenaUneLosIdsConComas() {
		assertThat(servicio.getPromptsCadena(List.of(12L, 7L, 30L))).isEqualTo("12,7,30");
		assertThat(servicio.getPromptsCadena(List.of())).isEmpty();
	}

	@Test
	void verificaPromptsEsFalsoSoloSiUnaFilaDeUserYaListaElId() {
		List<TConversacionDetalle> detalle = List.of(fila("user", "12,7"), fila("assistant", "30"), fila("user", ""));
		assertThat(servicio.verificaPrompts(detalle, 7L)).isFalse();
		assertThat(servicio.verificaPrompts(detalle, 30L)).isTrue();
	}

	TConversacionDetalle fila(String rol, String prompts) {
		TConversacionDetalle fila = new TConversacionDetalle();
		fila.setRol(rol);
		fila.setPrompts(prompts);
		return fila;
	}
}
