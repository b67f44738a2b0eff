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
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Provides methods and compression/decompression objects, to
 * read/write request/response when gzip compression is applied (in server level or service level).
 * 
 *
 */
public class GzipCompressionAction implements ICompressionAction {

	//Max number of threads available in threadpool for compressing/decompressing content
	static final int MAX_THREADS = 2;

	//Contains list of parallel compression tasks submitted to executor
	List<Future<?>> compressionTasks = new ArrayList<>();
	
	//Object that handles thread creations for Gzip compression operation
	ExecutorService gzipTCreator = Executors.newFixedThreadPool(MAX_THREADS, new CompressionThreadCreator("gzip"));
	
	
	/**
	 * Apply GZIP read on a request
	 * 
	 * @param state
	 *            Describes the current state of the protocol invocation
	 *            (request, response, session objects)
	 */
	@Override
	public void applyOnRequest(ProtocolState state) throws IOException {
		HTTPRequest request = state.getRequest();

		InputStream is = request.getInputStream().getInStream();

		is = new PushbackInputStream(is);

		// Do content decompression for GZIP-encoded requests
		is = new GZIPInputStream(is);

		request.getInputStream().setInStream(is);

	}
	
	/**
	 * Create compressed stream which will be written on network.
	 * 
	 * @param input 
	 *             Input stream that needs compression.
	 * 
	 * @return Compressed stream
	 */
	@Override
	public InputStream compress(InputStream input) throws IOException {

		// Fails early once the pool is shut down instead of returning a pipe nothing will ever
		// write to.
		if(gzipTCreator.isShutdown()) {
			throw new RejectedExecutionException("The executor used for Gzip compression/decompression has been shutdown.");
		}
		
		/*
		 * Create pipe input and pipe output; the returned pipe input is fed
		 * by a background compression task
		 */
		PipedInputStream compressedStream = new PipedInputStream(1048576);
		PipedOutputStream compressedOutput = new PipedOutputStream(compressedStream);
		
		// Compression errors are dropped inside the task, so the reader sees only a broken or
		// truncated pipe. The task's Future is not added to compressionTasks.
		gzipTCreator.submit(() -> {
			try (GZIPOutputStream gzipCompressedStream = new GZIPOutputStream(compressedOutput)) {
				try {
					IOUtils.copy(input, gzipCompressedStream, 1048576);
				} catch (IOException e) {
					// Close both pipe ends first so the gzip trailer is never written and the body never looks complete.
					compressedStream.close();
					compressedOutput.close();
					throw e;
				}
				input.close();
				gzipCompressedStream.close();
			}catch(Exception e) {
				//IgnoredException
			}
		});
		return  compressedStream;
	}

	/**
	 * Create decompressed stream which will be read by service.
	 * 
	 * @param input 
	 *             Input stream that needs decompression.
	 * 
	 * @return Decompressed stream.     
	 */
	@Override
	public InputStream decompress(InputStream input) throws IOException {
		return new GZIPInputStream(input);
	}
	
	/**
	 * Apply GZIP encoding on a response by compressing the buffered
	 * response body back into the response output stream.
	 * 
	 * @param state
	 *            Describes the current state of the protocol invocation
	 *            (request, response, session objects)
	 */
	@Override
	public void applyOnResponse(ProtocolState state) throws IOException {
		HTTPResponse response = state.getResponse();
		response.getHeader().setField("Content-Encoding",
				CompressionScheme.GZIP.getName());

		// get the http response entity and compress it
		byte[] responseBytes = ((ByteOutputBuffer) response.getOutputStream())
				.toByteArray();

		OutputStream out = response.getOutputStream();
		((ByteOutputBuffer) out).reset();
		out = new GZIPOutputStream(out);
		out.write(responseBytes);
		((GZIPOutputStream) out).finish();
	}
	
	/**
	 * Gets the executor  assigned to handle Gzip compression/decompression
	 * @return GzipTCreator component
	 */
	@Override
	public ExecutorService getGzipTCreator() {
		return gzipTCreator;
	}
	
	/**
	 * 
	 * @return Future tasks submitted for parallel compression
	 */
	public List<Future<?>> getCompressionTasks() {
		return this.compressionTasks;
	}



}
