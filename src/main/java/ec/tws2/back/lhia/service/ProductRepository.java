/*
 * Answers a question from earlier messages or, through chatCliente, from a conversation id;
 * chatCliente may throw any checked exception.
 */
package ec.tws2.back.lhia.service;

import ec.tws2.back.lhia.data.Conversacion;

import java.util.List;

public interface ProductRepository {

    String findProductsByQuestion(String question, List<Conversacion> lstConversation);
    void generateEmbeddingsForProducts();
    String chatCliente(String question, String id) throws Exception;
}
