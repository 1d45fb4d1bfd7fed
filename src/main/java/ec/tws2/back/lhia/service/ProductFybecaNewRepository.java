/*
 * Answers a question within the conversation found by id, and fills product embeddings.
 */
package ec.tws2.back.lhia.service;

public interface ProductFybecaNewRepository {
    String findProductsByQuestion(String question, String id);
    void generateEmbeddingsForProducts();

}
