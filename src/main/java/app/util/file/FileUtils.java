package app.util.file;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class FileUtils {

	/**
	 * Paths that do not exist are skipped, and the result of delete() is ignored.
	 */
	public static void deleteFiles(List<String> filePath) {
		for(int i = 0; i < filePath.size(); i++){
			File file = new File(filePath.get(i));
			if(file.exists())
				file.delete();
		}
	}
	
	/**
	 * 多个PCM音频文件合成一个WAV格式的音频文件.
	 * <p>
	 * @param input
	 * 			 输入多个PCM音频文件的路径集合
	 * @param output
	 * 			  输出合成WAV音频文件的路径
	 * @return 合成成功返回true
	 */
	public static boolean mergePcmToWav(List<String> input, String output) {
        
		File[] files = new File[input.size()];
		int totalLen = 0;
		// An empty list still produces a 44-byte header with dataSize 0 and returns true.
		int len = input.size();
		for(int i = 0; i < len; i++){
			files[i] = new File(input.get(i));
			// A missing file adds 0 here, but opening it below throws, so the merge returns false.
			totalLen += files[i].length();
		}

        // chunkSize counts everything after its first 8 bytes. For 1000 PCM bytes it is 44 + 1000
        // - 8 = 1036.
        WavHeader header = new WavHeader();
        /*
         *WAVE文件由文件头和数据体两部分组成文件头又分为2个Chunk:
        RIFF CHUNK
         FMT CHUNK
        DATA CHUNK
        这三个CHUNK就构成了wav文件的header。它们的具体定义如下：
        RIFF CHUNK
        ckID=RIFF             4 Bytes
        cksize = file size - 8 4 bytes
        WAVE_ID= “ WAVE” 4 bytes
         FMT CHUNK
        ckID=”fmt “          4 bytes
        ckSize=16            4 bytes
        formatTag=1          2 Bytes
        nChannels=1          2 Bytes
        nSamplesPerSec=11025,22050         4 Bytes
        nAvgBytesPerSec=nSamplesPerSec*nBlockalign 4 Bytes
        nBlockAlign=nChannels*nBitsPerSample/8   2 Bytes
        nBitsPerSample=16,8                 2 Bytes
        DATA CHUNK
        ckID=”data”           4 bytes
        ckSize= file size - 44 4 bytes
        sampledata          ckSize Bytes
        */

        // RIFF，WAVE标识
        header.chunkSize = ( 44 + totalLen - 8);
        // fmtSize，采样率等
        header.fmtChunkSize = ( 16);
        //sample per sec * block align
        header.byteRate = ( 8000 * 2 * 16 / 8);
        // Fixed format of 8000 Hz, 2 channels, 16 bits. blockAlign is 2*16/8 = 4 bytes and
        // byteRate is 8000*4 = 32000 bytes per second.
        header.blockAlign = ( (short) (2 * 16 / 8));
        header.bitsPerSample = ( (short) (16));

        header.numChannels = ( (short) (2));
        header.audioFormat = ( 1);
        header.sampleRate = ( 8000);

        header.dataSize = (totalLen); // xxx.pcm文件大小
        byte[] headerbytes = null;
        try {
            headerbytes = header.toBytes();
        } catch (IOException e) {
            Log.e("PcmToWav", e.getMessage());
            return false;
        }
        // dataSize assumes samples start at offset 44, so any other header length aborts.
        if (headerbytes.length != 44) {
            return false;
        }
        
        File file = new File(output);//输出文件
		if(file.exists())
			file.delete();

        try {
        	byte[] buffer = new byte[1024 * 4];
            OutputStream write = new BufferedOutputStream(new FileOutputStream(output));
            try {
            write.write(headerbytes, 0, headerbytes.length);
            // Inputs are copied raw in list order, so each must be headerless PCM in the format
            // above.
            for(int i = 0; i < len; i++){
            	InputStream in = new BufferedInputStream(new FileInputStream(files[i]));
            	int n = in.read(buffer);
            	while (n != -1) {
            		write.write(buffer, 0, n);
            		n = in.read(buffer);
            	}
                in.close();
            }
            } finally {
                write.close();
            }

        } catch (IOException e) {
            e.getMessage();
            // On failure the inputs are kept. They are deleted only after a complete write.
            return false;
        }
        
        FileUtils.deleteFiles(input);
        
		return true;
		
	}
}
