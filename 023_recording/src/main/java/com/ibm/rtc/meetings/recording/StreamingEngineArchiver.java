/*
 * Writes a meeting recording as one binary file of tagged records, and also acts as the sink of
 * the engine's audio input stream. init creates the file and writes the magic. The archive methods
 * then append records through the synchronized write until close, or a failed write, sets out to
 * null; from then on every record is dropped. For audio, archiveAudioEvent feeds a wave file into
 * an SEAudioOutputStream over audioInput, and samples arrive through data as 'A' records. The
 * buffered stream is also held in the static bos, so the last archiver initialized owns it.
 */
package com.ibm.rtc.meetings.recording;

import com.ibm.media.engine.AppInputModuleStream;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.recording.FrameEvent;
import com.ibm.rtc.meetings.recording.strings.Errors;
import com.ibm.rtc.meetings.recording.utils.SEAudioOutputStream;
import com.ibm.rtc.meetings.recording.utils.StreamingEngineClock;
import com.ibm.rtc.meetings.recording.utils.WaveHeader;
import com.ibm.rtccore.OperationMemento;
import com.ibm.rtccore.Update;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

/**
 * Writes a recording file: the room's control updates, the frames shown and the call's audio, in
 * order, each as a record (kind, time in milliseconds on the engine clock, length, data) after the
 * file's magic "REC1". Kinds: 'C' control update (lines "container TAB key TAB value TAB C|R"),
 * 'F' frame (PNG), 'M' audio start, 'W' audio format (rate, channels, sample format), 'A' audio
 * (PCM samples put through the engine's audio input stream).
 */
public class StreamingEngineArchiver extends AbstractArchiver implements AppInputModuleStream.Sink
{
    private static final Logger logger = Logger.getLogger(StreamingEngineArchiver.class.getName());

    public static final byte[] MAGIC = { 'R', 'E', 'C', '1' };

    /** The recording file's stream; AudioCapture flushes and closes it when the sound stops. */
    public static BufferedOutputStream bos = null;

    /**
     * Null before init, after close and after any failed write. Both write and close test it.
     */
    private DataOutputStream out = null;
    private File file = null;
    private boolean recVideo = false;
    /**
     * Built with this archiver as its sink. data is the Sink method this class implements.
     */
    private final AppInputModuleStream audioInput = new AppInputModuleStream(this);

    public StreamingEngineArchiver()
    {
    }

    /**
     * Creates the recording file (the storage path) and writes its magic.
     */
    public void init(Session session, File storagePath, boolean recVideo)
    {
        init(session.getSpaceDisplayName());
        this.file = storagePath;
        this.recVideo = recVideo;
        try
        {
            // A bare file name has no parent, hence the null check. A failed mkdirs is not checked
            // and surfaces as the FileOutputStream exception.
            if (storagePath.getParentFile() != null)
                storagePath.getParentFile().mkdirs();
            bos = new BufferedOutputStream(new FileOutputStream(storagePath));
            out = new DataOutputStream(bos);
            out.write(MAGIC);
        }
        catch (IOException e)
        {
            logger.log(Level.SEVERE, Errors.err_file_not_found + " " + storagePath, e); //$NON-NLS-1$
            out = null;
            // out is cleared before the failure is rethrown unchecked to init's caller, so a kept
            // instance writes nothing.
            throw new IllegalStateException(Errors.err_file_not_found + " " + storagePath, e); //$NON-NLS-1$
        }
    }

    public File getFile()
    {
        return file;
    }

    public synchronized void close()
    {
        // Closing twice, or after a failed write, does nothing.
        if (out == null)
            return;
        try
        {
            // Closing the DataOutputStream flushes and closes bos and the file beneath it.
            out.close();
        }
        catch (IOException e)
        {
            logger.log(Level.WARNING, Errors.err_closing, e);
        }
        out = null;
    }

    public void archiveAudioEvent(RecordedAudio audio)
    {
        // An empty 'M' record marks the audio start even when there is no wave file.
        write('M', time(), new byte[0], 0, 0, Errors.err_writing_audio);
        File wav = audio.getAudioFile();
        if (wav == null)
            return;
        // the call's sound: the first block carries the wave header, the stream strips it
        try
        {
            InputStream in = new FileInputStream(wav);
            try
            {
                SEAudioOutputStream stream = new SEAudioOutputStream(audioInput);
                byte[] head = new byte[WaveHeader.getHeaderSize()];
                // A file shorter than the header yields only the 'M' record, and the early return
                // still passes through the finally that closes the file.
                if (read(in, head) < head.length)
                    return;
                WaveHeader header = new WaveHeader(head);
                ConcreteConfigAudioUncomp config = new ConcreteConfigAudioUncomp(header.getFrequency(),
                        header.isStereo() ? 2 : 1, 1);
                ByteArrayOutputStream format = new ByteArrayOutputStream();
                DataOutputStream f = new DataOutputStream(format);
                // The 'W' payload is three big-endian ints, 12 bytes: rate, channels, sample
                // format.
                f.writeInt(config.getSampFreq());
                f.writeInt(config.getNumChans());
                f.writeInt(config.getSampleFormat());
                write('W', time(), format.toByteArray(), 0, format.size(), Errors.err_writing_audio);
                // blocks of a tenth of a second
                int size = Math.max(2, header.getFrequency() * (header.isStereo() ? 4 : 2) / 10);
                byte[] block = new byte[size];
                boolean first = true;
                // read comes up short only at end of file, so the last block may be partial, and a
                // 0 ends the loop.
                for (int n; (n = read(in, block)) > 0;)
                {
                    // Only the first block is prefixed with the saved header. With an h-byte
                    // header, the first write is h + n bytes and later writes are n bytes.
                    byte[] data = new byte[(first ? head.length : 0) + n];
                    if (first)
                        System.arraycopy(head, 0, data, 0, head.length);
                    System.arraycopy(block, 0, data, first ? head.length : 0, n);
                    stream.write(data, 0, data.length);
                    first = false;
                }
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            logger.log(Level.WARNING, Errors.err_writing_audio, e);
        }
    }

    /** The engine's audio input: PCM samples with their time. */
    public void data(byte[] data, int offset, int length, int time) throws IOException
    {
        // The engine's int time is widened into the record's long field.
        write('A', time, data, offset, length, Errors.err_writing_audio);
    }

    public void archiveControlEvent(Update update)
    {
        StringBuilder text = new StringBuilder();
        // Writes one line per operation across all containers. An update with no operations still
        // writes a 'C' record of length 0.
        for (String container : update.getContainerNameList())
        {
            for (OperationMemento op : update.getOperationsForContainer(container))
            {
                // A null value is written as the text "null".
                text.append(container).append('\t').append(op.getKey()).append('\t')
                        .append(op.isRemove() ? "" : String.valueOf(op.getValue())).append('\t') //$NON-NLS-1$
                        .append(op.isRemove() ? 'R' : 'C').append('\n');
            }
        }
        byte[] bytes = utf8(text.toString());
        write('C', time(), bytes, 0, bytes.length, Errors.err_writing_control);
    }

    public void archiveFrameEvent(FrameEvent recFrameEvent)
    {
        ImageData data = recFrameEvent.getImageData();
        // Frames without image data write no record.
        if (data == null)
            return;
        ImageLoader loader = new ImageLoader();
        loader.data = new ImageData[] { data };
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encoding into memory gives the PNG's length before the record header is written.
        loader.save(png, SWT.IMAGE_PNG);
        write('F', time(), png.toByteArray(), 0, png.size(), Errors.err_writing_image);
    }

    private static long time()
    {
        return StreamingEngineClock.getClock().getTime();
    }

    /**
     * Each record is one byte of kind (the char's low byte), an 8-byte big-endian time, a 4-byte
     * big-endian length, then the data. For example, an 'M' record is 13 bytes. Synchronizing with
     * close keeps records from different threads from interleaving.
     */
    private synchronized void write(char kind, long time, byte[] data, int offset, int length, String error)
    {
        if (out == null)
            return;
        try
        {
            out.writeByte(kind);
            out.writeLong(time);
            out.writeInt(length);
            out.write(data, offset, length);
        }
        catch (IOException e)
        {
            // the stream was closed when the sound stopped: the recording has ended
            logger.log(Level.WARNING, error, e);
            // After one failure every later record is dropped, not retried.
            out = null;
        }
    }

    private static int read(InputStream in, byte[] buf) throws IOException
    {
        int n = 0;
        // Joins partial reads until buf is full or read returns 0 or -1, so the count is short
        // only at end of stream.
        for (int r; n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0;)
            n += r;
        return n;
    }

    private static byte[] utf8(String s)
    {
        try
        {
            // Every Java platform supports UTF-8, so this catch does not fire in practice.
            return s.getBytes("UTF-8"); //$NON-NLS-1$
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
