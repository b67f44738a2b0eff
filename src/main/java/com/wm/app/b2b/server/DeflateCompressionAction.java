/*
 * Applies deflate compression to HTTP traffic. Request bodies are wrapped so they inflate as they
 * are read, and response buffers are rewritten in place as deflated bytes. Other streams are
 * compressed by a task on a two-thread pool that writes into a pipe. The caller of compress must
 * keep reading the returned pipe, or the writing task stalls.
 */
package com.wm.app.b2b.server;

import com.wm.util.ByteOutputBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;

public class DeflateCompressionAction implements ICompressionAction {

	static final int MAX_THREADS = 2;
	List<Future<?>> compressionTasks = new ArrayList<Future<?>>();
	ExecutorService deflateTCreator;
	
	public DeflateCompressionAction(){
		// With a fixed pool of MAX_THREADS, at most two compress copies run at once, and later
		// submissions wait in the queue.
		deflateTCreator = Executors.newFixedThreadPool(MAX_THREADS,new CompressionThreadCreator("deflate"));
	}
	
	@Override
	public void applyOnRequest(ProtocolState state) throws IOException {
		HTTPRequest request = state.getRequest();
		InputStream is = request.getInputStream().getInStream();
		is = new PushbackInputStream(is);
		is = new InflaterInputStream(is);
		request.getInputStream().setInStream(is);
		
		
	}

	@Override
	public InputStream compress(InputStream input) throws IOException{
		// The check comes before the pipe is built, so a shut-down pool fails at once instead of
		// returning a stream that no task fills.
		if(deflateTCreator.isShutdown())
			throw new RejectedExecutionException("The executor used for Gzip compression/decompression has been shutdown.");
		
		// The pipe buffers 1048576 bytes (1 MiB), so the writing task blocks once that much
		// compressed data is unread.
		PipedInputStream compressedStream = new PipedInputStream(1048576);
		PipedOutputStream compressedOutput = new PipedOutputStream(compressedStream);
		
		deflateTCreator.submit(()->{
			try(DeflaterOutputStream deflateCompressedStream = new DeflaterOutputStream(compressedOutput);){
				try{
					IOUtils.copy(input,deflateCompressedStream, 1048576);
				}catch(IOException e){
					// Close both pipe ends first so the deflate trailer is never written and the body never looks complete.
					compressedStream.close();
					compressedOutput.close();
					throw e;
				}
				// Closing the deflater after a full copy writes the trailer and closes the pipe's
				// output, which lets the reader see end of stream.
				input.close();
				deflateCompressedStream.close();
			} catch (Exception e) {
			} 
		});
		
		return compressedStream;
	}

	@Override
	public InputStream decompress(InputStream input) throws IOException {
		// Inflation is lazy and happens only as the caller reads.
		return new InflaterInputStream(input);
	}

	@Override
	public void applyOnResponse(ProtocolState state) throws IOException {
		HTTPResponse response = state.getResponse();
		response.getHeader().setField("Content-Encoding", CompressionScheme.DEFLATE.getName());
		// The bytes are copied out before the reset, because the reset empties the buffer that
		// then receives the deflated output.
		byte[] responseBytes = ((ByteOutputBuffer) response.getOutputStream()).toByteArray();
		OutputStream out = response.getOutputStream();
		((ByteOutputBuffer)out).reset();
		out = new DeflaterOutputStream(out);
		// finish writes the trailer without closing the underlying buffer.
		out.write(responseBytes);
		((DeflaterOutputStream)out).finish();
	}

	@Override
	public ExecutorService getGzipTCreator() {
		return deflateTCreator;
	}

	public List<Future<?>> getCompressionTasks() {
		return compressionTasks;
	}
	
	
}
