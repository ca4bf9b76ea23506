/*
 * Picks a decoder by the first two bytes of the input (PNG, BMP or GIF, otherwise WebP) and
 * reduces the image to packed 8-bit RGB with its width and height. That one buffer then feeds each
 * encoder and a colour transform. The WebP output is decoded again to compare pixels, and a GIF
 * encoding failure is reported rather than ending the run. Last, the text is rasterised with the
 * given font and written as a greyscale PNG through ImageIO.
 */
package cloud.alvelor.base.examples;

import cloud.alvelor.base.image.codec.bmp.BmpCodec;
import cloud.alvelor.base.image.codec.color.ColorProfile;
import cloud.alvelor.base.image.codec.color.ColorTransform;
import cloud.alvelor.base.image.codec.color.PixelFormat;
import cloud.alvelor.base.image.codec.color.RenderingIntent;
import cloud.alvelor.base.image.codec.exception.OpenImageCodecException;
import cloud.alvelor.base.image.codec.font.Bitmap;
import cloud.alvelor.base.image.codec.font.Font;
import cloud.alvelor.base.image.codec.gif.DecodedGif;
import cloud.alvelor.base.image.codec.gif.GifCodec;
import cloud.alvelor.base.image.codec.png.DecodedPng;
import cloud.alvelor.base.image.codec.png.PngDecoder;
import cloud.alvelor.base.image.codec.webp.DecodedWebp;
import cloud.alvelor.base.image.codec.webp.WebpCodec;
import cloud.alvelor.base.image.codec.webp.WebpOptions;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Image codec example
 * 图像编解码示例
 *
 * <p>Arguments: {@code <image file> <ttf file> <text> <out dir>}. Decodes a PNG, BMP, GIF or
 * WebP image, writes it back as BMP, WebP and GIF, converts it to Lab, and renders the text
 * into a PNG.</p>
 * <p>参数：{@code <图像文件> <ttf 文件> <文本> <输出目录>}。解码 PNG、BMP、GIF 或 WebP 图像，
 * 另存为 BMP、WebP 和 GIF，转换到 Lab，并把文本渲染成 PNG。</p>
 */
public final class CodecExample {

    /**
     * Not instantiable; only main is used.
     */
    private CodecExample() {
    }

    /**
     * Runs the example
     * 运行示例
     *
     * @param args image file, ttf file, text, out dir / 图像文件、ttf 文件、文本、输出目录
     * @throws Exception on I/O failure / I/O 失败时
     */
    public static void main(String[] args) throws Exception {
        byte[] bytes = Files.readAllBytes(Path.of(args[0]));
        Path outDir = Files.createDirectories(Path.of(args[3]));
        int width;
        int height;
        byte[] rgb;
        // Only two bytes are checked, so any file not matching PNG, BMP or GIF is handed to the
        // WebP decoder.
        if (bytes[0] == (byte) 0x89 && bytes[1] == 'P') {
            DecodedPng png = PngDecoder.decode(bytes);
            width = png.width();
            height = png.height();
            rgb = png.rgb();
        } else if (bytes[0] == 'B' && bytes[1] == 'M') {
            var bmp = BmpCodec.decode(bytes);
            width = bmp.width();
            height = bmp.height();
            rgb = bmp.rgb();
        } else if (bytes[0] == 'G' && bytes[1] == 'I') {
            DecodedGif gif = GifCodec.decodeFirstFrame(bytes);
            width = gif.width();
            height = gif.height();
            // The GIF frame is RGBA; only the first three bytes of each four are copied, so pixel
            // 2 goes from offset 8 to offset 6.
            rgb = new byte[width * height * 3];
            for (int p = 0; p < width * height; p++) {
                System.arraycopy(gif.rgba(), p * 4, rgb, p * 3, 3);
            }
        } else {
            DecodedWebp webp = WebpCodec.decode(bytes);
            width = webp.width();
            height = webp.height();
            rgb = webp.data();
        }
        System.out.println("image   : " + width + "x" + height);

        Files.write(outDir.resolve("image.bmp"), BmpCodec.encode(rgb, width, height));
        // Lossless encoding, so decoding the result should give the input bytes exactly, which the
        // next line prints.
        byte[] webp = WebpCodec.encode(rgb, width, height, WebpOptions.losslessDefault());
        Files.write(outDir.resolve("image.webp"), webp);
        System.out.println("webp    : " + webp.length + " bytes, pixels match: "
                + Arrays.equals(rgb, WebpCodec.decode(webp).data()));
        // A codec exception here is caught, so the colour and text steps still run.
        try {
            Files.write(outDir.resolve("image.gif"), GifCodec.encodeRgb(rgb, width, height));
            System.out.println("gif     : written");
        } catch (OpenImageCodecException e) {
            System.out.println("gif     : skipped, " + e.getMessage());
        }

        try (ColorProfile srgb = ColorProfile.srgb(); ColorProfile lab = ColorProfile.lab();
             ColorTransform toLab = ColorTransform.create(srgb, PixelFormat.RGB_8, lab, PixelFormat.LAB_8,
                     RenderingIntent.PERCEPTUAL)) {
            // Only the first pixel, three bytes, is transformed; the printed Lab bytes are read as
            // unsigned.
            byte[] first = toLab.apply(Arrays.copyOf(rgb, 3));
            System.out.println("lab     : first pixel L=" + (first[0] & 0xFF) + " a=" + (first[1] & 0xFF)
                    + " b=" + (first[2] & 0xFF));
        }

        try (Font font = Font.load(Path.of(args[1]))) {
            Bitmap text = font.rasterize(args[2], 32f);
            // Math.max keeps both sizes at least 1, because BufferedImage rejects a zero width or
            // height, for example for empty text; the loops then run zero times.
            BufferedImage img = new BufferedImage(Math.max(1, text.width()), Math.max(1, text.height()),
                    BufferedImage.TYPE_BYTE_GRAY);
            for (int y = 0; y < text.height(); y++) {
                for (int x = 0; x < text.width(); x++) {
                    // Pixels are row-major at y * width + x, and coverage is inverted so glyphs
                    // come out dark on white.
                    img.getRaster().setSample(x, y, 0, 255 - (text.pixels()[y * text.width() + x] & 0xFF));
                }
            }
            ImageIO.write(img, "png", outDir.resolve("text.png").toFile());
            System.out.println("text    : " + text.width() + "x" + text.height() + " -> text.png");
        }
    }
}
