package app.util.file;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * WAV文件头。
 * RIFF、fmt、data三个chunk共44字节, 数值都按小端序写出。
 */
public class WavHeader {
    public int chunkSize;
    public int fmtChunkSize;
    public short audioFormat;
    public short numChannels;
    public int sampleRate;
    public int byteRate;
    public short blockAlign;
    public short bitsPerSample;
    public int dataSize;

    /**
     * 生成44字节的文件头
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // RIFF chunk: "RIFF", size, "WAVE"
        bos.write(new byte[]{'R', 'I', 'F', 'F'});
        writeInt(bos, chunkSize);
        bos.write(new byte[]{'W', 'A', 'V', 'E'});
        // fmt chunk: "fmt ", 16, format, channels, rate, byte rate, block align, bits
        bos.write(new byte[]{'f', 'm', 't', ' '});
        writeInt(bos, fmtChunkSize);
        writeShort(bos, audioFormat);
        writeShort(bos, numChannels);
        writeInt(bos, sampleRate);
        writeInt(bos, byteRate);
        writeShort(bos, blockAlign);
        writeShort(bos, bitsPerSample);
        // data chunk: "data", size; the samples follow the header
        bos.write(new byte[]{'d', 'a', 't', 'a'});
        writeInt(bos, dataSize);
        bos.flush();
        byte[] bytes = bos.toByteArray();
        bos.close();
        return bytes;
    }

    /**
     * Low byte first: 0x0102 is written as 02 01.
     */
    private void writeShort(ByteArrayOutputStream bos, int s) throws IOException {
        bos.write(new byte[]{(byte) s, (byte) (s >> 8)});
    }

    /**
     * Low byte first: 0x01020304 is written as 04 03 02 01.
     */
    private void writeInt(ByteArrayOutputStream bos, int n) throws IOException {
        bos.write(new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
    }
}
