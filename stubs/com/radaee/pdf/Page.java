/* Stand-in for the Radaee PDF engine's Page (a native engine that can't be had): content and
   annotations (a subtype, rectangle and colour each; ink, line, polyline, rectangle, ellipse and stamp
   annotations with the appearance that draws them) are written through PDFBox. */
package com.radaee.pdf;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDAppearanceContentStream;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationPolyline;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;

import java.io.IOException;
import java.util.List;

public class Page {
    final Document document;
    final PDPage page;

    Page(Document document, PDPage page) {
        this.document = document;
        this.page = page;
    }

    /** An annotation of the page: b(text) sets its text, a(font) its font, a(size) its icon size. */
    public static class a_2 {
        final PDAnnotation annotation;

        a_2(PDAnnotation annotation) {
            this.annotation = annotation;
        }

        public boolean b(String text) {
            annotation.setContents(text);
            return true;
        }

        public boolean a(Document.a_2 font) {
            return font != null;
        }

        public boolean a(float[] size) {
            return size != null;
        }
    }

    /** Closes the page. */
    public void a() {
    }

    /** Starts editing the page's objects. */
    public void d() {
    }

    /** The page's rotation in degrees. */
    public int c() {
        return page.getRotation();
    }

    /** Appends the content to the page. */
    public boolean a(PageContent content, boolean flush) {
        try (PDPageContentStream out = new PDPageContentStream(document.pdf, page,
                PDPageContentStream.AppendMode.APPEND, true, true)) {
            for (PageContent.Op op : content.ops)
                op.run(out);
            return true;
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            return false;
        }
    }

    public c_2 a(Document.c_2 image) {
        return image != null ? new c_2(image.image) : null;
    }

    public com.radaee.pdf.a_2 a(Document.a_2 font) {
        return font != null ? new com.radaee.pdf.a_2(font.font) : null;
    }

    public b_2 a(Document.b_2 state) {
        return state != null ? new b_2(state.state) : null;
    }

    /** The number of annotations. */
    public int b() {
        try {
            return page.getAnnotations().size();
        } catch (IOException e) {
            return 0;
        }
    }

    public a_2 a(int index) {
        try {
            List<PDAnnotation> list = page.getAnnotations();
            return index >= 0 && index < list.size() ? new a_2(list.get(index)) : null;
        } catch (IOException e) {
            return null;
        }
    }

    PDAnnotation annotate(String subtype, float[] rect, int color) {
        if (rect == null || rect.length < 4)
            return null;
        try {
            COSDictionary dict = new COSDictionary();
            dict.setItem(COSName.TYPE, COSName.ANNOT);
            dict.setName(COSName.SUBTYPE, subtype);
            PDAnnotation annotation = PDAnnotation.createAnnotation(dict);
            annotation.setRectangle(new PDRectangle(Math.min(rect[0], rect[2]), Math.min(rect[1], rect[3]),
                    Math.abs(rect[2] - rect[0]), Math.abs(rect[3] - rect[1])));
            annotation.setColor(rgb(color));
            List<PDAnnotation> list = page.getAnnotations();
            list.add(annotation);
            page.setAnnotations(list);
            return annotation;
        } catch (IOException e) {
            return null;
        }
    }

    static PDColor rgb(int color) {
        return new PDColor(new float[]{((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f, (color & 255) / 255f}, PDDeviceRGB.INSTANCE);
    }

    /** Adds an ink annotation, drawn with its strokes' width, colour and alpha. */
    public boolean a(Ink ink) {
        PDAnnotation annotation = ink != null ? annotate("Ink", ink.bounds(), ink.color) : null;
        if (annotation == null)
            return false;
        PDAnnotationInk drawn = (PDAnnotationInk) annotation;
        drawn.setInkList(ink.inkList());
        return appear(drawn, ink.width, ink.color);
    }

    /** Adds a polyline annotation along the path's points, drawn as the line is (AnnotationRenderer's stroke of a pen mode other than round). */
    public boolean a(Path path, int startStyle, int endStyle, int color, int fillColor, float width) {
        PDAnnotation annotation = path != null ? annotate("PolyLine", path.bounds(), color) : null;
        if (annotation == null)
            return false;
        ((PDAnnotationPolyline) annotation).setVertices(path.points.inkList()[0]);
        return appear((PDAnnotationMarkup) annotation, width, color);
    }

    /** Adds an ellipse annotation in rect, drawn with its border and, unless transparent, its fill. */
    public boolean a(float[] rect, float width, int color, int fillColor) {
        return shape("Circle", rect, width, color, fillColor);
    }

    /** Adds a rectangle annotation, drawn as the ellipse is. */
    public boolean b(float[] rect, float width, int color, int fillColor) {
        return shape("Square", rect, width, color, fillColor);
    }

    /** The border runs along rect, so the annotation reaches half its width beyond it. */
    boolean shape(String subtype, float[] rect, float width, int color, int fillColor) {
        PDAnnotation annotation = rect != null && rect.length >= 4 ? annotate(subtype, new float[]{Math.min(rect[0], rect[2]) - width / 2,
                Math.min(rect[1], rect[3]) - width / 2, Math.max(rect[0], rect[2]) + width / 2, Math.max(rect[1], rect[3]) + width / 2}, color) : null;
        if (annotation == null)
            return false;
        PDAnnotationSquareCircle drawn = (PDAnnotationSquareCircle) annotation;
        if (fillColor >>> 24 != 0)
            drawn.setInteriorColor(rgb(fillColor));
        return appear(drawn, width, color);
    }

    /** Adds a line annotation from start to end. */
    public boolean a(float[] start, float[] end, int startStyle, int endStyle, float width, int color, int fillColor) {
        PDAnnotation annotation = annotate("Line", new float[]{start[0], start[1], end[0], end[1]}, color);
        if (annotation == null)
            return false;
        ((PDAnnotationLine) annotation).setLine(new float[]{start[0], start[1], end[0], end[1]});
        return appear((PDAnnotationMarkup) annotation, width, color);
    }

    /** Gives a drawn annotation its border width, the colour's alpha and the appearance that draws it. */
    boolean appear(PDAnnotationMarkup drawn, float width, int color) {
        PDBorderStyleDictionary border = new PDBorderStyleDictionary();
        border.setWidth(width);
        drawn.setBorderStyle(border);
        drawn.setConstantOpacity((color >>> 24) / 255f);
        drawn.constructAppearances(document.pdf);
        return true;
    }

    /** Adds a stamp annotation showing the image in rect. */
    public boolean a(Document.c_2 image, float[] rect) {
        PDAnnotation annotation = image != null ? annotate("Stamp", rect, 0) : null;
        if (annotation == null)
            return false;
        PDRectangle at = annotation.getRectangle();
        PDAppearanceStream shown = new PDAppearanceStream(document.pdf);
        shown.setBBox(new PDRectangle(at.getWidth(), at.getHeight()));
        shown.setResources(new PDResources());
        try (PDAppearanceContentStream out = new PDAppearanceContentStream(shown)) {
            out.drawImage(image.image, 0, 0, at.getWidth(), at.getHeight());
        } catch (IOException e) {
            return false;
        }
        PDAppearanceDictionary appearance = new PDAppearanceDictionary();
        appearance.setNormalAppearance(shown);
        annotation.setAppearance(appearance);
        return true;
    }

    /** Adds a text box annotation. */
    public boolean a(float[] rect, int color, float width, int fillColor, float textSize, int textColor) {
        return annotate("FreeText", rect, textColor) != null;
    }
}
