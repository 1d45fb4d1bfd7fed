/*
 * Answers a question given earlier conversation messages, computes product embeddings, and returns
 * a list of ProductLartizco entities.
 */
package ec.tws2.back.lhia.service;

import ec.tws2.back.lhia.data.Conversacion;
import ec.tws2.back.lhia.entity.ProductLartizco;

import java.util.List;

public interface ProductLartizcoRepository {
    String findProductsByQuestion(String question, List<Conversacion> lstConversation);
    void generateEmbeddingsForProducts();
    List<ProductLartizco> obtenerPrompts();
}
