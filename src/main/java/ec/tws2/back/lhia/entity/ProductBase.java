package ec.tws2.back.lhia.entity;

import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

/**
 * Columns every product table has: the text's embedding, generado (0 until the embedding is made,
 * then 1) and the score, computed per question and not stored.
 */
@MappedSuperclass
public abstract class ProductBase {

    @Id
    private Long id;

    private String description;

    private String embedding;

    private Long generado;

    @Transient
    private double score;

    public Long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getEmbedding() {
        return embedding;
    }

    public void setEmbedding(String embedding) {
        this.embedding = embedding;
    }

    public void setGenerado(Long generado) {
        this.generado = generado;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }
}
