/*
 * Checks that the snapshot route returns a JPEG image. TestApp.start launches the program once,
 * the request asks for a frame from the input, and ImageIO decodes the returned bytes so that the
 * content type and the width can be checked.
 */
package com.pellenor.dragonfly2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class SnapshotTest {

    @Test
    void snapshotIsAJpegAtTheRequestedResolution() throws Exception {
        TestApp.start();
        HttpResponse<byte[]> r = TestApp.http.send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + TestApp.port + "/api/v1/utils/snapshot?frominput=true")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("image/jpeg", r.headers().firstValue("Content-Type").orElse(""));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(r.body()));
        // ImageIO.read returns null when no reader can decode the bytes, so a body that is not an
        // image fails here with an exception rather than with a width mismatch.
        assertEquals(640, image.getWidth());
    }
}
