package com.solvalio.document.image;

public abstract class TiffUtils  {
}
