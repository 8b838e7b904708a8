/*
 * Writes a song's annotations into the pages of a PDF document, and separately draws them onto an
 * Android Canvas for on-screen display. For export, renderDocument and renderPage first call
 * linkAnnotations, which scans each page's annotations and records two sets: text or image
 * annotations that must be rasterised (bitmapNeeded), and unfilled bordered text boxes covered by
 * other text (flatAnnots). renderPageAnnots then walks the layers and sends each annotation to a
 * type-specific render method, and renderText reads those sets. Every PDF coordinate is divided by
 * the annotation's scaleX/scaleY and its y is flipped against the page height, because PDF y grows
 * upward. The content buffer, font caches and sets are instance state shared across calls, so
 * linkAnnotations must run before rendering. drawAnnotations is static and independent of that
 * state.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.SparseArray;

import com.radaee.pdf.Document;
import com.radaee.pdf.Ink;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.pdf.PageContent;
import com.radaee.pdf.Path;
import com.radaee.pdf.a_2;
import com.radaee.pdf.b_2;
import com.radaee.pdf.c_2;
import com.quabevel.mobilesheetspro.database.AnnotationLayers;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.core.AnnotationCache;

import java.util.ArrayList;
import java.util.HashMap;

public class AnnotationRenderer
{
	/**
	 * Every font, image and page handle used during export comes from this document.
	 */
	final Document document;
	
	public AnnotationRenderer(Document doc)
	{
		document = doc;
	}
	
	/**
	 * Created lazily by renderText and reused by later annotations in the same layer.
	 * renderPageAnnots hands it to the page after each layer and resets it to null, so non-null
	 * means output is still pending.
	 */
	PageContent contentBuffer = null;
	/**
	 * Keyed first by fontFamily, then by style bits (1 bold, 2 italic); for example, bold italic
	 * family 4 is fontCache.get(4).get(3). It lives as long as the renderer, so fonts are reused
	 * across pages.
	 */
	SparseArray<SparseArray<Document.a_2>> fontCache = new SparseArray<SparseArray<Document.a_2>>();
	/**
	 * Maps a document font to the value page.a(font) returned for the current page. It is cleared
	 * at the start of each page because that value is tied to one page.
	 */
	HashMap<Document.a_2, a_2> pageFonts = new HashMap<Document.a_2, a_2>();
	
	/**
	 * Only the presence of a key matters; linkAnnotations only ever stores true.
	 */
	HashMap<Annotation, Boolean> bitmapNeeded = new HashMap<Annotation, Boolean>();
	/**
	 * Read only by renderText. A text box listed here skips the plain stroked-rectangle branch.
	 */
	HashMap<Annotation, Boolean> flatAnnots = new HashMap<Annotation, Boolean>();
	
	// Renders all the annotations to a PDF document
	public static void renderDocument(Song song, Document doc, AnnotationCache cache)
	{
		// This must run before any rendering, because renderText reads the two sets it fills.
		AnnotationRenderer renderer = new AnnotationRenderer(doc);
		renderer.linkAnnotations(song);
		// Both counters also advance over PDFs that belong to other documents, which keeps
		// song.pages indexing aligned. For example, with PDFs of 3 and 5 pages where doc is the
		// second, pages 3 to 7 are used.
		int destPageNum = 0;
		int globalPageNum = 0;
		for(PdfHandle pdf:song.songs)
		{
			int nPages = pdf.getPageCount();
			Document pdfDoc = pdf.getDocument();
			if(pdfDoc != doc) {
				destPageNum+=nPages;
				globalPageNum+=nPages;
				continue;
			}
			
			for(int x=0; x<nPages; x++, globalPageNum++)
			{
				// The value getPageRotation returns is used as the page index for every document
				// call in this iteration.
				int pageNum = pdf.getPageRotation(x);
				Page pdfPage = pdfDoc.a(pageNum);
				PageSettings page = song.pages.get(globalPageNum);
				
				// Make sure that the page is rotated correctly
				int pageRot = pdfDoc.d(pageNum);
				// This runs before renderPageAnnots so that the values passed as pageWidth and
				// pageHeight are read with page.rotation applied.
				if(pageRot != page.rotation) {
					pdfDoc.a(pdfPage, pageNum, page.rotation);
				}
				
				// -1 renders every layer. The post-increment moves destPageNum on for the next
				// page.
				renderer.renderPageAnnots(song, destPageNum++, pageNum, pdfDoc.c(pageNum), pdfDoc.b(pageNum), 
						cache, -1);
				// Reset to unrotated state
				if(pdfDoc.d(pageNum) != 0) {
					pdfDoc.a(pdfPage, pageNum, 0);
				}
				
				// pdfPage can be null, so the call on it is guarded.
				if(pdfPage != null) {
					pdfPage.a();
				}
			}
		}
	}
	
	// Links up interdependent annotations
	public void linkAnnotations(Song song)
	{
		// Both sets are rebuilt from scratch on each call, so results from an earlier song never
		// carry over.
		bitmapNeeded.clear();
		flatAnnots.clear();
		int nPages = song.pages.size();
		for(int i=0; i<nPages; i++)
		{
			PageSettings page = song.pages.get(i);
			AnnotationLayers annots = page.annotations;
			
			// Pages without annotations are skipped entirely, including the clearCachedText pass
			// below.
			if(annots == null || annots.size() == 0) { continue; }
			// Dump annotations into a list to iterate
			ArrayList<Annotation> annotList = new ArrayList<Annotation>();
			int nLayers = annots.size();
			for(int x=0; x<nLayers; x++)
			{
				ArrayList<Annotation> layerList = annots.getLayer(x);
				int nTmpAnnots = layerList.size();
				for(int y=0; y<nTmpAnnots; y++) { annotList.add(layerList.get(y)); }
			}
			
			int annotCount = annotList.size();
			for(int j=0; j<annotCount; j++)
			{
				Annotation annot = annotList.get(j);
				// Only text and images are checked for over-drawing
				if(annot.type != 0 && annot.type != 3) { continue; }
				// handles is computed lazily because boundsIntersect and the polyline test below
				// read it.
				if(annot.handles == null) {
					annot.recomputeOutline();
				}
				
				// Search downwards for any intersecting annotations. If there are any, this annotation may have to be rendered to
				// a bitmap
TopLoop:
				for(int k=j-1; k>=0; k--)
				{
					Annotation possibleOverlay = annotList.get(k);
					// Lines use their expanded bounds, everything else its outline
					float[] rect = possibleOverlay.handles;
					if(possibleOverlay.kind == 0) {
						((PolylineAnnotation)possibleOverlay).updateBounds();
						rect = possibleOverlay.bounds;
					}
					else if(rect == null) {
						possibleOverlay.recomputeOutline();
						rect = possibleOverlay.handles;
					}
					
					// A cheap bounds check runs first; the precise polyline test only runs for
					// candidates that pass it.
					if(!GeometryUtils.boundsIntersect(annot.handles, rect)) { continue TopLoop; }
					
					// If lines are overlapping the annotation, make sure that they actually are getting drawn
					// within the annotation
					if(possibleOverlay.kind == 0)
					{
						PolylineAnnotation lineAnnot = (PolylineAnnotation)possibleOverlay;
						// A line whose bounds touch the annotation but whose segments miss the
						// rectangle does not count as an overlap.
						if(!GeometryUtils.polylineIntersectsRect(lineAnnot.points, annot.handles[0], 
								annot.handles[1], annot.handles[2], 
								annot.handles[5]))
							{ continue TopLoop; }
					}
					
					// Marking spreads upward because j ascends. For example, with [stroke, text A,
					// text B] where A overlaps the stroke and B overlaps A, A is marked first and
					// then B is marked here.
					if(bitmapNeeded.containsKey(possibleOverlay)) {
						bitmapNeeded.put(annot, true);
						break;
					}
					
					// Text over bordered text without fill: the lower text box is not drawn as a plain stroked rectangle
					if(annot.type == 0 && possibleOverlay.type == 0) {
						TextAnnotation textAnnot = (TextAnnotation)possibleOverlay;
						if(textAnnot.hasBorder() && textAnnot.fillColor == Color.TRANSPARENT) {
							flatAnnots.put(possibleOverlay, true);
						}
					}
					else if(possibleOverlay.type != 0 && possibleOverlay.type != 3) {
						bitmapNeeded.put(annot, true);
						break;
					}					
				}
			}
			
			// After processing the page, clear out cached text
			for(Annotation a:annotList) {
				a.clearCachedText();
			}
		}
	}
	
	// Render a single page
	public static void renderPage(Song song, Document doc, int pageNum, AnnotationCache cache,
			int layerNum)
	{
		// A fresh renderer is made per call, so font caches are not kept between renderPage calls.
		AnnotationRenderer renderer = new AnnotationRenderer(doc);
		renderer.linkAnnotations(song);
		PageSettings page = song.getPage(pageNum);
		PdfHandle pdf = song.getSongAt(pageNum);
		// As in renderDocument, the value from getPageRotation is the page index passed to doc.
		int pdfPageNum = pdf.getPageRotation(page.x);
		renderer.renderPageAnnots(song, pageNum, pdfPageNum, doc.c(pdfPageNum), 
				doc.b(pdfPageNum), cache, layerNum);
	}
	
	// Render all the annotations on a page
	public void renderPageAnnots(Song song, int pageNum, int pdfPageNum,
			float pageWidth, float pageHeight, 
			AnnotationCache cache, int layerNum)
	{		
		// Pending content and page-level fonts belong to the previous page, so both are reset
		// here.
		contentBuffer = null;
		pageFonts.clear();
		AnnotationLayers annots = song.pages.get(pageNum).annotations;
		
		// This returns before any page is fetched from the document.
		if(annots == null || annots.size() == 0) { return; }
		Page page = document.a(pdfPageNum);
		if(page == null) { return; }
		
		page.d();
		// -1 indicates that we should render all layers instead of just one
		if(layerNum == -1)
		{
			int nLayers = annots.size();
			for(int x=0; x<nLayers; x++)
			{
				ArrayList<Annotation> annotList = annots.getLayer(x);
				int nTmpAnnots = annotList.size();
				for(int y=0; y<nTmpAnnots; y++) 
				{ 
					renderAnnot(annotList.get(y), page, pageWidth, pageHeight, cache);
				}
				
				// If something was written to the content buffer, push it to the page
				if(contentBuffer != null) {
					// Pushing after each layer means one buffer never spans two layers; setting it
					// to null makes the next write create a new one.
					page.a(contentBuffer, false);
					contentBuffer.b();
					contentBuffer = null;
				}
			}
		}
		else
		{
			// A single layer is rendered and its buffer pushed in the same way as in the loop
			// above.
			ArrayList<Annotation> annotList = annots.getLayer(layerNum);
			int nTmpAnnots = annotList.size();
			for(int y=0; y<nTmpAnnots; y++) 
			{ 
				renderAnnot(annotList.get(y), page, pageWidth, pageHeight, cache);
			}
			
			if(contentBuffer != null) {
				page.a(contentBuffer, false);
				contentBuffer.b();
				contentBuffer = null;
			}
		}
		page.a();
	}
	
	private void renderAnnot(Annotation annot, Page page, float pageWidth, float pageHeight,
			AnnotationCache cache)
	{
		// Types 1 and 2 split on kind: kind 3 goes to renderStroke, any other kind goes to
		// renderMarkup. Any type other than 0 to 3 is skipped silently.
		switch(annot.type)
		{
		case 0:
			renderText((TextAnnotation)annot, page, pageWidth, pageHeight);
			break;
		case 1:
		case 2:
			if(annot.kind == 3) {
				renderStroke((FreehandAnnotation)annot, page, pageWidth, pageHeight);
			}
			else {
				renderMarkup((StrokedShape)annot, page, pageWidth, pageHeight);
			}			
			break;
		case 3:
			renderImage((StampAnnotation)annot, page, pageWidth, pageHeight, cache);
			break;
		}		
	}
	
	/**
	 * Keeps the RGB and replaces the alpha; for example, withAlpha(128, 0xFFFF0000) gives
	 * 0x80FF0000.
	 */
	private static int withAlpha(int alpha, int color) {
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}
	
	// Renders a shape to the page
	private void renderMarkup(StrokedShape annot, Page page, float pageWidth, float pageHeight)
	{
		boolean result = false;
		// Cap style 3 asks for a note icon, but only on unfilled shapes or on kinds 3 and 0. The
		// icon is added only if the shape itself rendered.
		boolean hasComment = annot.capStyle == 3 && 
				(!annot.filled || annot.kind == 3 || annot.kind == 0);
		
		if(annot.kind == 2)
		{
			OvalShape oval = (OvalShape)annot;
			int color = withAlpha(oval.alpha, oval.strokeColor);
			// A transparent fill stays transparent, any other fill takes the shape's alpha, and a
			// filled shape uses the stroke color for its fill.
			int fillColor = oval.fillColor == Color.TRANSPARENT ? Color.TRANSPARENT :
				withAlpha(oval.alpha, oval.fillColor);
			if(oval.filled) fillColor = color;
			if(oval.rectMode)
			{
					// Example with scale 2 and pageHeight 792: left 200 becomes 100, and bottom
					// 300 becomes 792 - 150 = 642. Because y flips, bounds.bottom gives the lower
					// PDF edge.
					float x1 = oval.bounds.left / oval.scaleX;
					float y1 = pageHeight - oval.bounds.bottom / oval.scaleY;
					float x2 = oval.bounds.right / oval.scaleX;
					float y2 = pageHeight - oval.bounds.top / oval.scaleY;
					// Line width is scaled by scaleX only, even when the two axes differ.
					float lineWidth = oval.strokeWidth / oval.scaleX;
					result = page.a(new float[] {x1, y1, x2, y2}, lineWidth, color, fillColor);
			}
			else
			{
				// In circle mode the box is center ± radius; for example, center (100,100), radius
				// 20, scale 1 and pageHeight 800 give x 80..120 and y 680..720.
				float x1 = (oval.center.x - oval.radius) / oval.scaleX;
				float y1 = pageHeight - (oval.center.y + oval.radius) / oval.scaleY;
				float x2 = (oval.center.x + oval.radius) / oval.scaleX;
				float y2 = pageHeight - (oval.center.y - oval.radius) / oval.scaleY;
				float lineWidth = oval.strokeWidth / oval.scaleX;
				result = page.a(new float[] {x1, y1, x2, y2}, lineWidth, color, fillColor);
			}
		}
		else if(annot.kind == 0) {
			// The boolean from renderInk decides whether a note icon is added.
			result = renderInk((PolylineAnnotation)annot, page, pageWidth, pageHeight);
		}
		else if(annot.kind == 1)
		{
			ShapeRectAnnotation shapeRect = (ShapeRectAnnotation) annot;
			int color = withAlpha(shapeRect.alpha, shapeRect.strokeColor);
			int fillColor = shapeRect.fillColor == Color.TRANSPARENT ? Color.TRANSPARENT :
				withAlpha(shapeRect.alpha, shapeRect.fillColor);
			if(shapeRect.filled) fillColor = color;
			float x1 = shapeRect.bounds.left / shapeRect.scaleX;
			float y1 = pageHeight - shapeRect.bounds.bottom / shapeRect.scaleY;
			float x2 = shapeRect.bounds.right / shapeRect.scaleX;
			float y2 = pageHeight - shapeRect.bounds.top / shapeRect.scaleY;
			float lineWidth = shapeRect.strokeWidth / shapeRect.scaleX;
			result = page.b(new float[] {x1, y1, x2, y2}, lineWidth, 
					color, fillColor);
		}
		
		if(result && hasComment) {
			renderNoteIcon(page, annot);
		}		
	}
	
	// Render ink to the page
	private boolean renderInk(PolylineAnnotation annot, Page page, float pageWidth, float pageHeight) {
		// Only points[0..3] are read, so a polyline is exported as one straight segment from its
		// first point to its second.
		boolean result = false;
		int color = withAlpha(annot.alpha, annot.strokeColor);
		if(annot.getCapStyle() == 1)
		{
			// The Ink gets the start point through a, and the end point through both b and c.
			Ink line = new Ink(annot.getStrokeWidth() / annot.scaleX, color);
			line.a(annot.points[0] / annot.scaleX, 
					pageHeight - annot.points[1] / annot.scaleY);
			line.b(annot.points[2] / annot.scaleX, 
					pageHeight - annot.points[3] / annot.scaleY);
			line.c(annot.points[2] / annot.scaleX, 
					pageHeight - annot.points[3] / annot.scaleY);
			result = page.a(line);
			line.a();
		}
		else {
			float[] pt1 = new float[] { 
					annot.points[0] / annot.scaleX, 
					pageHeight - annot.points[1] / annot.scaleY 
			};
					
			float[] pt2 = new float[] { 
					annot.points[2] / annot.scaleX, 
					pageHeight - annot.points[3] / annot.scaleY 
			};

			// Other cap styles pass the two flipped endpoints, with width scaled by scaleX.
			float strokeWidth = annot.strokeWidth / annot.scaleX;
			result = page.a(pt1, pt2, 0, 0, strokeWidth, 
					color, 0);
		}

		return result;
	}
	
	// Render an image to the page, if possible
	private void renderImage(StampAnnotation annot, Page page, float pageWidth, float pageHeight,
			AnnotationCache itemStore)
	{
		try {
			// The item is looked up by annot.anchorX, and its bitmap is loaded at sizePercent.
			AnnotationItem metaItem = itemStore.getItem(annot.anchorX);
			Bitmap imgBitmap = AnnotationItem.loadBitmap(itemStore.getContext(), 
					annot.sizePercent, metaItem.imageSource, metaItem.imageKey);
			
			// y1 is still in top-down form here; the flip happens in the rectangle below. For
			// example, position.y 100, bitmap height 50, scale 1 and pageHeight 800 give a PDF
			// rectangle spanning y 650 to 700.
			float x1 = annot.position.x / annot.scaleX;
			float y1 = annot.position.y / annot.scaleY;
			// The bitmap is the size that the editor shows, in the page's pixels at its zoom.
			float x2 = x1 + imgBitmap.getWidth() / annot.scaleX;
			float y2 = y1 + imgBitmap.getHeight() / annot.scaleY;
			Document.c_2 image = document.a(imgBitmap, true);
			page.a(image, new float[] { x1, pageHeight - y2, x2, pageHeight - y1 });
		} catch(Exception e) {
		}
		catch(OutOfMemoryError er) {}
	}
	
	private void renderText(TextAnnotation annot, Page page, float pageWidth, float pageHeight)
	{
		// Expand the bounds by half the border width
		float offset = 0;
		if(annot.hasBorder()) {
			offset = annot.strokePaint.getStrokeWidth() / 2f;
		}
		
		float textLeft = annot.bounds.left - offset;
		float textTop = annot.bounds.top - offset;
		float textRight = annot.bounds.right + offset;
		float textBottom = annot.bounds.bottom + offset;
		
		// Aligned text or a thick border is drawn as a bitmap or as page content
		if(annot.alignment != 0 || (annot.hasBorder() && !(annot.strokeWidth <= 1)))
		{
			// When an overlay forces rasterisation, the whole annotation is drawn into one bitmap
			// and the method returns without writing any text content.
			if(bitmapNeeded.containsKey(annot))
			{
				// The casts truncate, so 100.7 becomes 100 pixels. A zero size makes createBitmap
				// throw, and that is caught below.
				int annotWidth = (int)(textRight - textLeft);
				int annotHeight = (int)(textBottom - textTop);
				
				try {
					Bitmap textBitmap = Bitmap.createBitmap(annotWidth, annotHeight, Bitmap.Config.ARGB_8888);
	
					Canvas canvas = new Canvas(textBitmap);
					
					// This shifts the drawing so the widened top-left corner lands at the bitmap
					// origin.
					canvas.translate(-textLeft, -textTop);
					annot.draw(canvas, false, false, null);
			
					// Now insert the image
					Document.c_2 image = document.a(textBitmap, true);
					page.a(image, new float[] { textLeft / annot.scaleX, pageHeight - textBottom / annot.scaleY, 
							textRight / annot.scaleX, pageHeight - textTop / annot.scaleY });
				}
				catch(Exception e) {}
				catch(OutOfMemoryError err) {}
				return;
			}
			// If the text's background is transparent and it has a border, just stroke the rectangle
			else if((annot.hasBorder() && annot.fillColor == Color.TRANSPARENT) && !flatAnnots.containsKey(annot)) {
				page.b(new float[] {
						(annot.bounds.left - offset) / annot.scaleX, pageHeight - (annot.bounds.bottom + offset) / annot.scaleY,
						(annot.bounds.right + offset) / annot.scaleX, pageHeight - (annot.bounds.top - offset) / annot.scaleY},
						annot.strokeWidth / annot.scaleX, 
						annot.hasBorder() ? annot.strokeColor : 0, 
						0);
			}
			else if(annot.hasBorder() || annot.fillColor != Color.TRANSPARENT)
			{
				// This bitmap uses the unwidened bounds. It holds only the fill and border, and
				// the text is written afterwards as content.
				Bitmap bitmap = Bitmap.createBitmap((int)annot.bounds.width(), (int)annot.bounds.height(), 
						Bitmap.Config.ARGB_8888);
				Canvas imgCanvas = new Canvas(bitmap);
				
				imgCanvas.translate(-annot.bounds.left, -annot.bounds.top);

				if(annot.hasFill)
				{
					imgCanvas.drawRect(annot.bounds, annot.fillPaint);
				}
				
				if(annot.hasBorder) {
					imgCanvas.drawRect(annot.bounds, annot.strokePaint);
				}
				
				Document.c_2 image = document.a(bitmap, true);
				// If the image cannot be created, the text is not written either.
				if(image == null) { return; }
				
				c_2 pageImage = page.a(image);
				
				if(pageImage != null)
				{
					if(contentBuffer == null)
					{
						contentBuffer = new PageContent();
						contentBuffer.a();
					}
					contentBuffer.d();
					
					// Scale and position the image on the page
					Matrix mat = new Matrix(bitmap.getWidth() / annot.scaleX, bitmap.getHeight() / annot.scaleY, 
							annot.bounds.left / annot.scaleX,  pageHeight - (annot.bounds.top + bitmap.getHeight()) / annot.scaleY);
					contentBuffer.a(mat);
					mat.a();
	
					contentBuffer.a(pageImage);
					contentBuffer.c();
				}
			}
			
			// The text itself always needs a buffer, even when no box image was written above.
			if(contentBuffer == null)
			{
				contentBuffer = new PageContent();
				contentBuffer.a();
			}
			
			// Before we can draw anything, we have to get a reference to the font. Check to see if we have that font cached.
			int fontStyle = (annot.isBold() ? 1 : 0) | (annot.isItalic() ? 2 : 0);
			SparseArray<Document.a_2> fontStyles = fontCache.get(annot.fontFamily);
			Document.a_2 font = null;
			if(fontStyles != null) {
				font = fontStyles.get(fontStyle);
			}
			if(font == null)
			{
				boolean bold = false;
				boolean italic = false;
				switch(annot.getFontStyle())
				{
				case Typeface.BOLD:
					bold = true;
					break;
				case Typeface.ITALIC:
					italic = true;
					break;
				case Typeface.BOLD_ITALIC:
					bold = italic = true;
					break;
				}
				
				// The fallback order is the requested family with the requested style, then family
				// 0 with that style, then family 0 plain. For example, missing family 5 bold tries
				// family 0 bold, then family 0 regular.
				font = document.a(annot.fontFamily, bold, italic, true);
				if(font == null) {
					if(annot.fontFamily != 0) {
						font = document.a(0, bold, italic, true);
					}
				}
				
				if(font == null) {
					font = document.a(0, false, false, true);
				}
				
				// Cache the font style
				if(fontStyles == null) {
					fontStyles = new SparseArray<Document.a_2>();
					fontCache.put(annot.fontFamily, fontStyles);
				}
				
				// A null font is not cached, so the lookup is tried again for the next annotation.
				if(font != null) {
					fontStyles.put(fontStyle, font);
				}
			}
			
			// Add the font to the page's resources once per page
			a_2 pageFont = pageFonts.get(font);
			// pageFonts may be queried with a null key; the font != null guard keeps null out of
			// page.a.
			if(font != null && pageFont == null)
			{
				pageFont = page.a(font);
				pageFonts.put(font, pageFont);
			}
			
			contentBuffer.d();
			// Set the font if we have one
			if(font != null) {
				// The size is not divided by scale here, because the matrix below already applies
				// 1/scaleX.
				contentBuffer.a(pageFont, annot.textSize * annot.textScale);
			}
			
			// Position the text on the page
			Matrix mat = new Matrix(1f / annot.scaleX, 1f / annot.scaleY, 
					annot.textOrigin.x / annot.scaleX, 
					pageHeight - annot.textOrigin.y / annot.scaleY);
			contentBuffer.a(mat);
			mat.a();
			
			// Set the text's color
			contentBuffer.a(withAlpha(0, annot.textColor));
			contentBuffer.b(withAlpha(0, annot.textColor));
			contentBuffer.c(0);

			// Set the alpha level
			if(annot.getAlpha() != 255)
			{
				Document.b_2 bmode = document.e();
				bmode.b(annot.getAlpha());
				bmode.a(annot.getAlpha());
				b_2 pagebmode = page.a(bmode);
				contentBuffer.a(pagebmode);
			}
			
			// Render the text
			contentBuffer.e();
			float relX = 0;
			float relY = 0;
			for(int i=0; i<annot.lines.length; i++)
			{		
				if(annot.alignment == 1)
				{
					float dx = -annot.textPaint.measureText(annot.lines[i]) / 2f 
									- relX;
					contentBuffer.a(dx, relY);
					relX += dx;
				}
				else if(annot.alignment == 2)
				{
					float dx = -annot.textPaint.measureText(annot.lines[i]) 
									- relX;
					contentBuffer.a(dx, relY);
					relX += dx;
				}
				else {
					// For left-aligned text, the first line stays at the origin and each later
					// line moves down by lineHeight.
					if(i > 0) {
						contentBuffer.a(0, relY);
					}
				}
						
				// An empty line writes nothing but still takes part in the line offset.
				if(annot.lines[i].length() > 0) {
					contentBuffer.a(annot.lines[i]);
				}
				
				if(i == 0) {
					// relY stays 0 for the first move and is -lineHeight from then on.
					relY = -annot.lineHeight;
				}
			}
			contentBuffer.f();
			contentBuffer.c();
		}
		else
		{
			try {
				// Simple text only option
				// Before we can draw anything, we have to get a reference to the font. Check to see if we have that font cached.
				int fontStyle = (annot.isBold() ? 1 : 0) | (annot.isItalic() ? 2 : 0);
				SparseArray<Document.a_2> fontStyles = fontCache.get(annot.fontFamily);
				Document.a_2 font = null;
				if(fontStyles != null) {
					font = fontStyles.get(fontStyle);
				}
				if(font == null)
				{
					boolean bold = false;
					boolean italic = false;
					switch(annot.getFontStyle())
					{
					case Typeface.BOLD:
						bold = true;
						break;
					case Typeface.ITALIC:
						italic = true;
						break;
					case Typeface.BOLD_ITALIC:
						bold = italic = true;
						break;
					}
					font = document.a(annot.fontFamily, bold, italic, true);
					if(font == null) {
						if(annot.fontFamily != 0) {
							font = document.a(0, bold, italic, true);
						}
					}
					
					if(font == null) {
						font = document.a(0, false, false, true);
					}
					
					// Cache the font style
					if(fontStyles == null) {
						fontStyles = new SparseArray<Document.a_2>();
						fontCache.put(annot.fontFamily, fontStyles);
					}
					
					if(font != null) {
						fontStyles.put(fontStyle, font);
					}
				}
				
				// Add the font to the page's resources once per page
				a_2 pageFont = pageFonts.get(font);
				if(font != null && pageFont == null)
				{
					pageFont = page.a(font);
					pageFonts.put(font, pageFont);
				}
				
				// Without a border the stroke color is transparent; without a fill, fillColor
				// stays 0.
				int strokeColor = withAlpha(annot.alpha,
						annot.hasBorder() ? annot.strokeColor : Color.TRANSPARENT);
				int textColor = withAlpha(annot.alpha, annot.textColor);
				int fillColor = 0;
				
				if(annot.fillColor != Color.TRANSPARENT) {
					fillColor = withAlpha(annot.alpha, annot.fillColor);
				}
				
				// Now set all the simple text parameters
				if(page.a(new float[] { textLeft / annot.scaleX, 
						(float)Math.floor(pageHeight - textBottom / annot.scaleY), 
						textRight / annot.scaleX,  
						(float)Math.ceil(pageHeight - textTop / annot.scaleY)}, 
						strokeColor, annot.hasBorder() ? annot.strokeWidth / annot.scaleX : 0, fillColor, 
						(annot.textSize * annot.textScale) / annot.scaleX, textColor))
				{
					// Set the text, putting a space between consecutive newlines
					Page.a_2 drawnText = page.a(page.b() - 1);
					// "a\n\nb" becomes "a\n \nb". The replacement does not overlap, so in three
					// newlines only the first pair gets a space.
					String text = annot.text.replace("\n\n", "\n \n");
					drawnText.b(text);
					// Set the font
					drawnText.a(font);
				}
			}
			catch(Exception e) { e.printStackTrace(); }
			catch(OutOfMemoryError err) { err.printStackTrace(); }
		}
	}
	
	private void renderNoteIcon(Page page, Annotation annot)
	{
		// Called only after a successful render. Stroke width 5 gives size (int)17.0 = 17, and the
		// second value is 17 / 3 = 5 by integer division.
		Page.a_2 drawnText = page.a(page.b() - 1);
		int noteIconSize = (int)(annot.getStrokeWidth() * 3.4);
		drawnText.a(new float[] { noteIconSize, noteIconSize / 3 });
	}
	
	private void renderStroke(FreehandAnnotation annot, Page page, float pageWidth, float pageHeight)
	{
		boolean hasComment = annot.getCapStyle() == 3;
		boolean result = false;
		
		if(annot.getCapStyle() == 1) {
			// Cap style 1 exports all strokes as one Ink; otherwise each stroke becomes its own
			// Path.
			Ink line = buildInk(annot, annot.drawPoints, pageWidth, pageHeight);
			result = page.a(line);
			if(result && hasComment) {
				renderNoteIcon(page, annot);
			}
			line.a();
		}
		else
		{ 
			int color = withAlpha(annot.alpha, annot.getColor());
			ArrayList<Path> paths = buildPaths(annot, annot.drawPoints, pageHeight);
			float lineWidth = annot.getStrokeWidth() / annot.scaleX;
			for(Path p:paths) 
			{
				// With a comment, the icon step runs once for every path that rendered.
				result = page.a(p, 0, 0, color, 0, lineWidth);
				if(result && hasComment) {
					renderNoteIcon(page, annot);
				}
				p.a();
			}
		}
	}
	
	// Creates an ink for a given annotation and points array
	private Ink buildInk(FreehandAnnotation annot, float[] points, float pageWidth, float pageHeight)
	{
		int strokeColor = annot.getColor();
		int color = Color.argb(annot.alpha, Color.red(strokeColor), Color.green(strokeColor), Color.blue(strokeColor));
		Ink ink = new Ink(annot.getStrokeWidth() / annot.scaleX, color);
		boolean isNewStroke = true;
		// Points are x,y pairs, and a trailing odd value is ignored. The check x + 3 < length
		// makes sure a full pair follows a marker before it is read, and the loop's own += 2 then
		// steps past that pair.
		for(int x=0; x<points.length-1; x+=2)
		{
			// Float.MAX_VALUE marks the end of a stroke, followed by its last point
			if(points[x] == Float.MAX_VALUE) {
				isNewStroke = true;
				if(x+3 < points.length) {
					x += 2;
					ink.c(points[x] / annot.scaleX, 
							pageHeight - points[x+1] / annot.scaleY);
				}
			}
			else {
				if(isNewStroke) {
					// The first point after the start of the array, or after a marker, opens a new
					// stroke.
					ink.a(points[x] / annot.scaleX, 
							pageHeight - points[x+1] / annot.scaleY);
					isNewStroke = false;
				}
				else {
					// Otherwise, just add to the stroke
					ink.b(points[x] / annot.scaleX, 
							pageHeight - points[x+1] / annot.scaleY);
				}
			}
		}
		
		return ink;
	}
	
	// Creates a bezier path out of the given points array
	private ArrayList<Path> buildPaths(FreehandAnnotation annot, float[] points, float pageHeight)
	{
		// Each point after the first adds a cubic from the previous point to the midpoint between
		// the previous and current points. The first control is the previous point, and the second
		// lies two thirds of the way from the midpoint back toward it. For example, previous x 0
		// and current x 10 give midpoint 5 and second control 1.67.
		ArrayList<Path> paths = new ArrayList<Path>();
		Path p = null;
		boolean isNewStroke = true;
		for(int x=0; x<points.length-1; x+=2)
		{
			// Float.MAX_VALUE marks the end of a stroke, followed by its last point
			if(points[x] == Float.MAX_VALUE) {
				isNewStroke = true;
				if(x+3 < points.length) {
					// The curves only reach midpoints, so this final segment ends the stroke at
					// its real last point.
					if(p != null) {
						p.a(points[x+2] / annot.scaleX, 
								pageHeight - (points[x+3] / annot.scaleY));
					}
					x += 2;
				}
			}
			else {
				if(isNewStroke) {
					if(p != null) { 
						// A finished path is stored when the next stroke begins; the last one is
						// stored after the loop.
						paths.add(p);
					}					
					p = new Path();
					p.b(points[x] / annot.scaleX,
							pageHeight - points[x+1] / annot.scaleY);
					isNewStroke = false;
				}				
				else {
					float ctrl1x = points[x-2] / annot.scaleX;
					float ctrl1y = pageHeight - points[x-1] / annot.scaleY;
					float midx = (points[x] + points[x-2]) / 2f / annot.scaleX;
					float midy = pageHeight - (points[x+1] + points[x-1]) / 2f / annot.scaleY;			 
					
					// When the previous point equals the midpoint, meaning the point is repeated,
					// no segment is added.
					if(ctrl1x != midx || ctrl1y != midy)
					{
						float ctrl2x = midx + (ctrl1x - midx) * (2f / 3f);
						float ctrl2y = midy + (ctrl1y - midy) * (2f / 3f);	
						p.a(ctrl1x, ctrl1y, ctrl2x, ctrl2y, midx, midy);
					}
				}
			}
		}
	
		paths.add(p);
		
		return paths;
	}
	
	public static void drawAnnotations(Song song, int pageNum, Canvas canvas, 
			float pageWidth, float pageHeight, float scrollX, float scrollY,
			int screenWidth, int screenHeight, boolean forceMultiMode)
	{
		// The translation is not undone, so it is still in effect for the caller, including after
		// the early return below.
		canvas.translate(-scrollX, -scrollY);
		
		AnnotationLayers annots = song.pages.get(pageNum).annotations;
		
		if(annots == null || annots.size() == 0) { return; }
		
		DrawCallback callback = null;
		// multiBuffer records whether the back buffer actually exists; the callback is created
		// whenever forceMultiMode is set.
		boolean multiBuffer = forceMultiMode;
		// Make a back buffer for the union drawing case
		if(forceMultiMode) {
			callback = new BackBufferDrawCallback();
		}		
		
		// Create a bitmap to use as the back buffer
		Bitmap backBuffer = null;
		Canvas backBufferCanvas = null;
		if(forceMultiMode)
		{
			try {
				backBuffer = Bitmap.createBitmap(screenWidth, 
						screenHeight, 
						Bitmap.Config.ARGB_8888);
				
				callback.setBackBuffer(backBuffer);
				backBufferCanvas = new Canvas(callback.getBackBuffer());
				
				// Start from a white background
				backBufferCanvas.drawColor(Color.WHITE);
			} catch(OutOfMemoryError e) {
				// If allocation fails, group 2 annotations are drawn in the first pass like all
				// the others, and the callback is still passed.
				multiBuffer = false;
			}
		}
		
		// Draw regular annots
		int nLayers = annots.size();
		for(int x=0; x<nLayers; x++)
		{
			ArrayList<Annotation> annotList = annots.getLayer(x);
			if(annotList == null) { continue; }
			
			int nTmpAnnots = annotList.size();
			boolean canvasSaved = false;
			float scaleX = 0;
			float scaleY = 0;
			
			for(int y=0; y<nTmpAnnots; y++) 
			{ 
				Annotation annot = annotList.get(y);
				// Don't draw anything that has multi-buffer set if we're doing a union draw
				if(multiBuffer && annot.getGroupId() == 2) { 
					continue;
				}
				
				// For example, pageWidth 1000 at zoom 500 gives scale 2. Consecutive annotations
				// with the same zoom share one save and scale.
				float tmpScaleX = pageWidth / annot.getZoom();
				float tmpScaleY = pageHeight / annot.getZoomY();
				// If we have a different scaling level, then re-scale the canvas
				if(tmpScaleX != scaleX || tmpScaleY != scaleY)
				{
					if(canvasSaved) { 
						canvas.restore(); 
						canvasSaved = false;
					}
					scaleX = tmpScaleX;
					scaleY = tmpScaleY;
					
					// A zero scale skips save and scale, so that annotation is drawn unscaled.
					if(scaleX != 0 && scaleY != 0) {
						canvas.save();
						canvasSaved = true;
						canvas.scale(scaleX, scaleY);
					}
				}
				
				annot.draw(canvas, false, false, callback);
			}
			
			// This balances the last save of each layer, so scaling never carries into the next
			// layer.
			if(canvasSaved) { canvas.restore();	}
		}
		
		// Draw the union annotations
		if(multiBuffer)
		{
			for(int x=0; x<nLayers; x++)
			{
				ArrayList<Annotation> annotList = annots.getLayer(x);
				if(annotList == null) { continue; }
				
				int nTmpAnnots = annotList.size();
				float scaleX = 0;
				float scaleY = 0;
				boolean canvasSaved = false;
				
				for(int y=0; y<nTmpAnnots; y++) 
				{ 
					Annotation annot = annotList.get(y);
					if(annot.getGroupId() != 2) {
						continue;
					}
					
					float tmpScaleX = pageWidth / annot.getZoom();
					float tmpScaleY = pageHeight / annot.getZoomY();
					// If we have a different scaling level, then re-scale the canvas
					if(tmpScaleX != scaleX || tmpScaleY != scaleY)
					{
						if(canvasSaved) { 
							backBufferCanvas.restore(); 
							canvasSaved = false;
						}
						scaleX = tmpScaleX;
						scaleY = tmpScaleY;
						
						if(scaleX != 0 && scaleY != 0) {
							backBufferCanvas.save();
							canvasSaved = true;
							backBufferCanvas.scale(scaleX, scaleY);
						}
					}
					
					// The back buffer canvas has no scroll translation; it is offset by the scroll
					// only when drawn onto the main canvas.
					annot.draw(backBufferCanvas, false, true, callback);
				}
				
				if(canvasSaved) { backBufferCanvas.restore(); }
			}
			
			// MULTIPLY over a white start leaves untouched areas unchanged and darkens where group
			// 2 annotations drew. The blit is skipped when nothing was drawn.
			if(callback.getContainsDrawing()) {
				Paint backPaint = new Paint();
				backPaint.setAlpha(255);
				backPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
				
				canvas.drawBitmap(callback.getBackBuffer(), 0, 0, backPaint);
			}
		}
	}
}
