// Compile shim for the JDK's former JPEG codec type that metadata-extractor 2.4.0-beta-1 names in
// one overload of JpegMetadataReader.readMetadata; nothing calls that overload.
package com.sun.image.codec.jpeg;

public interface JPEGDecodeParam {
}
