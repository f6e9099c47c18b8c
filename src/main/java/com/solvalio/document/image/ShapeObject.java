package com.solvalio.document.image;

public abstract class ShapeObject extends com.solvalio.pdf.objects.PdfStream {
}
