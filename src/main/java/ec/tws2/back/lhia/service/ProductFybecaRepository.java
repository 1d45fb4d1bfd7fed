/*
 * Answers a question given the earlier conversation messages, and computes embeddings for the
 * products.
 */
package ec.tws2.back.lhia.service;

import ec.tws2.back.lhia.data.Conversacion;

import java.util.List;

public interface ProductFybecaRepository {
    String findProductsByQuestion(String question, List<Conversacion> lstConversation);

    void generateEmbeddingsForProducts();
}
