/*
 * Builds a PDF report of one drug's usages between two times and returns a content URI to the
 * file. The constructor fixes the file name from the two times, fetches the usages, loads the
 * fonts and prepares the two mark images. getPdfReport then writes an A4 document with a centred
 * title and a five-column table with one row per usage: a taken or not-taken mark, a nested
 * details table and up to three photos. The fonts are static and every constructor sets them
 * again, so all instances use the fonts loaded by the newest one.
 */
package com.ralvavan.rskompas.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.ralvavan.rskompas.Lek;
import com.ralvavan.rskompas.R;
import com.ralvavan.rskompas.Uzivani;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.List;

public class DrugReporter {
    /**
     * Set only when the system Roboto font loads; otherwise it stays null.
     */
    BaseFont bfRoboto;
    /**
     * Static, so each new DrugReporter replaces these for all instances through tryToLoadFont.
     */
    private static Font headerFont;
    private static Font textFont;
    private static Font textFontRed;


    private File outputFile;
    private Lek drug;
    private List<Uzivani> usageToReport;
    private SimpleDateFormat mFormatDate, mFormatTime, fileDateFormat;
    private Context context;
    private Image cross, check;


    public DrugReporter(Context context,
                        Lek drug,
                        long timeFrom, long timeTo) {
        this.context = context;
        this.drug = drug;

        // Both formats use the default locale and time zone; the date and the time of each usage
        // go into separate cells, and fileDateFormat goes only into the file name.
        mFormatDate = new SimpleDateFormat("dd.MM.yyyy");
        mFormatTime = new SimpleDateFormat("HH:mm:ss");
        fileDateFormat = new SimpleDateFormat("ddMMyyyy");

        //Zabezpečenie existencie priečinka pre export/import
        BitmapTool.createStorageFolder( context );


        // The name holds only the two days, so a second report over the same days writes to the
        // same file and replaces it.
        outputFile = new File(BitmapTool.GetImagesFolder(context),
                "Report-" + fileDateFormat.format(timeFrom) + "-" + fileDateFormat.format(timeTo) + ".pdf" );
        // Usages are fetched once here, when the reporter is built, not when the PDF is written.
        usageToReport = drug.getUzivaniForTime(timeFrom, timeTo);

        // Fonts are loaded before any page is written, because the title and every text cell use
        // them.
        tryToLoadFont();
        // Either mark image is null if its resource cannot be decoded or encoded.
        cross = getImageFromResource(R.drawable.krizek);
        check = getImageFromResource(R.drawable.fajfka);

    }

    /**
     * @return File to preview/send in PDF reader
     */
    public Uri getPdfReport() {
        // Stays null if any step fails, including FileProvider refusing the file path.
        Uri result = null;
        // The stream is closed on every path, also when building the table or title throws.
        try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
            Document document = new Document(PageSize.A4,20,20,20,20);


            // The writer must be bound to the document before open, and content can only be added
            // between open and close; close is what completes the PDF in the stream.
            PdfWriter.getInstance(document, outputStream);

            document.open();

            // Lets write a big header
            addTitlePage(document);


            createTable(document);

            document.close();

            // The authority string must match the FileProvider declared for the app, or
            // getUriForFile throws and null is returned.
            result = FileProvider.getUriForFile(context, "com.ralvavan.rskompasest.fileprovider", outputFile);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private void addTitlePage(Document document)
            throws DocumentException {
        Paragraph preface = new Paragraph();

        // Lets write a big header
        Paragraph p;
        p = new Paragraph("MS COMPASS - Aruanne",
                headerFont);
        p.setAlignment(Element.ALIGN_CENTER);
        preface.add(p);

        // Adds one blank line below the title.
        addEmptyLine(preface, 1);

        document.add(preface);
    }

    private void createTable(Document document )
            throws DocumentException, IOException {

        // The relative widths 5:20:10:10:10 give the mark about 9% of the width, the details about
        // 36%, and each photo about 18%.
        PdfPTable table = new PdfPTable( 5 );


        table.setWidths( new float[]{ 5,20,10,10,10 } );

        // With no usages in the range, the table gets no rows.
        for (Uzivani usage : usageToReport){
            addRowWithUsage( table, usage );
        }

        document.add( table );
    }

    private void addRowWithUsage( PdfPTable table, Uzivani usage ) throws BadElementException, IOException {



        PdfPCell imageOrNot;


        // A taken usage gets the check image and any other gets the cross; passing true makes the
        // image scale to fit the cell.
        if (usage.uzito) {
            imageOrNot =  new PdfPCell(check,true);
        }
        else imageOrNot =  new PdfPCell(cross,true);
        imageOrNot.setVerticalAlignment(Element.ALIGN_MIDDLE);
        imageOrNot.setHorizontalAlignment(Element.ALIGN_CENTER);

        // Empty cells fill the place of missing photos, so every row always adds five cells and
        // the columns stay aligned.
        PdfPCell cell1= new PdfPCell();
        PdfPCell cell2= new PdfPCell();
        PdfPCell cell3= new PdfPCell();
        // Only the first three photos are used; a null entry or an unreadable image leaves its own
        // cell empty, and later photos do not move left.
        for (int i=0; i<usage.photos.size() && i< 3; i++) {
            if (usage.photos.get(i)!=null) {
                Image photo = getImageFromUri(usage.photos.get(i));
                if (photo!=null) {
                    Image img =Image.getInstance(photo);
                    // scaleToFit keeps the aspect ratio inside 100 by 100 points.
                    img.scaleToFit(100,100);

                    switch(i){
                        case 0:
                            cell1 = new PdfPCell(img,true);
                            break;
                        case 1:
                            cell2 = new PdfPCell(img,true);
                            break;
                        case 2:
                            cell3 = new PdfPCell(img,true);
                    }
                }
            }
        }

        // Two columns: date and time on the first row, location and offset on the second, and the
        // note spanning both columns below them.
        PdfPTable colDetails=new PdfPTable( 2);
        PdfPCell date = createCellInCenter(mFormatDate.format(usage.millis));
        PdfPCell time = createCellInCenter(mFormatTime.format(usage.millis));
        PdfPCell location =createCellInCenter(usage.location);
        PdfPCell offset =createCellInCenterOffset(usage);
        PdfPCell note =createCellInCenter(usage.note);
        note.setColspan(2);
        note.setRowspan(2);


        colDetails.addCell(date);
        colDetails.addCell(time);
        colDetails.addCell(location);
        colDetails.addCell(offset);
        colDetails.addCell(note);




        PdfPCell details = new PdfPCell(colDetails);


        table.addCell(imageOrNot);
        table.addCell(details);
        table.addCell(cell1);
        table.addCell(cell2);
        table.addCell(cell3);
    }

    private PdfPCell createCellInCenterOffset(Uzivani usage) {
        String tmpOffset = usage.getOffsetFormated();
        // A negative offset gets a leading minus sign.
        if (usage.offset < 0) {
            tmpOffset = "-" + tmpOffset;
        }
        // The offset is in milliseconds, so the limit 120*60*1000 is 7,200,000; an offset of
        // exactly two hours either way is still printed in the normal font.
        Paragraph pgh = null;
        PdfPCell result;
        // Offsets beyond two hours are highlighted in red
        if ((usage.offset>120*60*1000)||(usage.offset<-120*60*1000))
            pgh = new Paragraph(tmpOffset, textFontRed);
        else
            pgh = new Paragraph(tmpOffset, textFont);
        result = new PdfPCell(pgh);
        result.setHorizontalAlignment(Element.ALIGN_CENTER);
        result.setVerticalAlignment(Element.ALIGN_MIDDLE);
        return result;
    }


    /**
     * Returns null when the URI cannot be opened or decoded as an image. Each photo is re-encoded
     * as JPEG at quality 90 before iText wraps it.
     */
    private Image getImageFromUri(Uri uri) throws IOException, BadElementException{
        InputStream is;
        try {
            is = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        // openInputStream can also return null, which is treated the same as a missing file.
        if (is==null) return null;
        Bitmap bmp = BitmapFactory.decodeStream(is);
        is.close();
        if (bmp == null) return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Re-encoding through JPEG hands iText image bytes it can read whatever format the source
        // was in.
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return Image.getInstance(stream.toByteArray());
    }

    private Image getImageFromResource(int id){
        try {
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), id);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 80 has no effect on the mark images.
            bmp.compress(Bitmap.CompressFormat.PNG,80,stream);
            return Image.getInstance(stream.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (BadElementException e) {
            e.printStackTrace();
        }
        // Reached only after one of the caught exceptions.
        return null;
    }



    private void addEmptyLine(Paragraph paragraph, int number) {
        for (int i = 0; i < number; i++) {
            // A paragraph holding a single space makes one blank line at the text font's height.
            paragraph.add(new Paragraph(" ", textFont));
        }
    }

    private PdfPCell createCellInCenter(String text) {
        Paragraph pgh = new Paragraph(text, textFont);
        PdfPCell result = new PdfPCell(pgh);

        result.setHorizontalAlignment(Element.ALIGN_CENTER);
        result.setVerticalAlignment(Element.ALIGN_MIDDLE);

        return result;
    }

    /**
     * Embeds the system Roboto font with IDENTITY_H so non-Latin text renders. If the file cannot
     * be read or embedded, iText's default font is used at sizes 18 and 13.
     */
    private void tryToLoadFont(){
        try {
            bfRoboto = BaseFont.createFont("/system/fonts/Roboto-Regular.ttf", BaseFont.IDENTITY_H, true);
            // With Roboto, the header is 15 bold, the body text 12, and the red font, used for
            // large offsets, 12.
            headerFont = new Font(bfRoboto, 15, Font.BOLD);
            textFont = new Font(bfRoboto, 12, Font.NORMAL);
            textFontRed = new Font(bfRoboto, 12, Font.NORMAL,BaseColor.RED);
        } catch (DocumentException | IOException e) {
            e.printStackTrace();
            // The fallback fonts still include a red one, so offsets beyond two hours stay
            // highlighted without Roboto.
            headerFont = new Font();
            headerFont.setSize(18);
            headerFont.setStyle(Font.BOLD);
            textFont = new Font();
            textFont.setSize(13);
            textFont.setStyle(Font.NORMAL);
            textFontRed = new Font();
            textFontRed.setSize(13);
            textFontRed.setStyle(Font.NORMAL);
            textFontRed.setColor(BaseColor.RED);
        }
    }


}
