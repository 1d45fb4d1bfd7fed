/*
 * Reads the text of PDF files with PDFBox and stores each file as one row of the pdfs table,
 * holding its file name and the extracted text.
 */
package ec.tws2.back.lhia.service.impl;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class PdfExtractor {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    public void extractAndStorePdfText(String pdfPath) throws IOException {
        File pdfFile = new File(pdfPath);
        String text;
        // The loaded document is closed once its text is read, whether or not that succeeds.
        try (PDDocument document = PDDocument.load(pdfFile)) {
            PDFTextStripper pdfTextStripper = new PDFTextStripper();
            text = pdfTextStripper.getText(document);
        }

        // Only the last path segment is stored, so files with equal names in different folders
        // give rows with the same filename.
        String filename = pdfFile.getName();
        String query = "INSERT INTO pdfs (filename, text) VALUES (?, ?)";
        jdbcTemplate.update(query,filename,text);
    }

    /**
     * Paths are handled in list order; the first file that fails to load stops the loop, after the
     * earlier files were already inserted.
     */
    public void extractAndStorePdfTexts(List<String> pdfPaths) throws IOException {
        for (String pdfPath : pdfPaths) {
            extractAndStorePdfText(pdfPath);
        }
    }
}
