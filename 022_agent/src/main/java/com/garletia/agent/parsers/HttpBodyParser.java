/*
 * Converts HTTP bodies between byte streams and Java objects using the readers and writers of a
 * Jersey MessageBodyFactory that the constructor receives as a plain Object. The parse method
 * buffers the whole stream and tries each reader that accepts the target type, each on its own
 * copy of the bytes. The toInputStream method serializes through the first writer that succeeds,
 * into an in-memory buffer. Both return null when no candidate works, and log each failure.
 */
package com.garletia.agent.parsers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.message.internal.MessageBodyFactory;

/**
 * Http body parser.
 */
public class HttpBodyParser {

	private static final Logger LOGGER = LogManager.getLogger();

	private MessageBodyFactory messageBodyFactory;

	public HttpBodyParser(Object messageBodyFactory) {
		// The cast happens here, so an argument that is not a MessageBodyFactory fails with
		// ClassCastException at construction rather than at first use.
		this.messageBodyFactory = ((MessageBodyFactory) messageBodyFactory);
	}

	/**
	 * Parses the http body.
	 *
	 * @param is          The input stream to be parsed.
	 * @param contentType The ContentType of the input stream.
	 * @param type        Return's type.
	 * @return The java object containing the data.
	 */
	public <T> T parse(InputStream is, String contentType, Class<T> type) {
		MediaType mediaType = MediaType.valueOf(contentType);
		Map<MediaType, List<MessageBodyReader>> readers = messageBodyFactory.getReaders(mediaType);
		List<MessageBodyReader> messageBodyReaders = new ArrayList<MessageBodyReader>(readers.get(MediaType.WILDCARD_TYPE));
		List<MessageBodyReader> messageBodyReadersTmp = readers.get(mediaType);
		if (messageBodyReadersTmp != null) {
			messageBodyReaders.addAll(messageBodyReadersTmp);
		}
		if (messageBodyReaders != null && !messageBodyReaders.isEmpty()) {
			byte[] body;
			try {
				// The body is read into memory once so that every candidate reader gets a fresh
				// ByteArrayInputStream, even after an earlier reader consumed part of it and
				// failed.
				body = IOUtils.toByteArray(is);
			} catch (IOException e) {
				LOGGER.info("Error reading input for class '{}' from contentType '{}'. Error: {}.", type, contentType, ExceptionUtils.getRootCauseMessage(e));
				LOGGER.debug(e);
				// A failure reading the source stream returns null without trying any reader.
				return null;
			}
			for (MessageBodyReader messageBodyReader : messageBodyReaders) {
				if (messageBodyReader.isReadable(type, type, new Annotation[0], mediaType)) {
					try {
						// Entity headers are passed as null, and the raw class doubles as the
						// generic type.
						return (T) messageBodyReader.readFrom(type, type, new Annotation[0], mediaType, null, new ByteArrayInputStream(body));
					} catch (IOException e) {
						// Only IOException is caught here; the loop then moves on to the next
						// readable reader.
						LOGGER.info("Error reading class '{}' from contentType '{}' with reader '{}'. Error: {}.", type, contentType, messageBodyReader, ExceptionUtils.getRootCauseMessage(e));
						LOGGER.debug(e);
					}
				}
			}
		}
		return null;
	}

    public InputStream toInputStream(Object data, String contentType) throws IOException {
        // Streams are returned as given, without being read or copied.
        if (data instanceof InputStream) {
            return  (InputStream) data;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Class<?> type = data.getClass();
        MediaType mediaType = MediaType.valueOf(contentType);
        Map<MediaType, List<MessageBodyWriter>> writers = messageBodyFactory.getWriters(mediaType);
        List<MessageBodyWriter> messageBodyWriters = new ArrayList<MessageBodyWriter>(writers.get(MediaType.WILDCARD_TYPE));
        List<MessageBodyWriter> messageBodyWritersTmp = writers.get(mediaType);
        if (messageBodyWritersTmp != null) {
            messageBodyWriters.addAll(messageBodyWritersTmp);
        }
        if (messageBodyWriters != null && !messageBodyWriters.isEmpty()) {
            for (MessageBodyWriter messageBodyWriter : messageBodyWriters) {
                if (messageBodyWriter.isWriteable(type, type, new Annotation[0], mediaType)) {
                    try {
                        messageBodyWriter.writeTo(data, type, type, new Annotation[0], mediaType, null, out);
                        out.flush();
                        out.close();
                        return new ByteArrayInputStream(out.toByteArray());
                    } catch (IOException e) {
                        // Clearing the buffer drops partial output so the next writer starts from
                        // an empty stream.
                        out.reset();
                        LOGGER.info("Error converting to ByteArrayInputStream '{}' to contentType '{}' with reader '{}'. Error: {}.", data, contentType, messageBodyWriter, ExceptionUtils.getRootCauseMessage(e));
                        LOGGER.debug(e);
                    }
                }
            }
        }
        return null;
    }
}
