/**
 * Declares the API module; java.activation is required for the DataSource attachments taken by
 * queueMailWithAttachments.
 */
module org.evdevia.fancymail.server.api {
	requires java.activation;
	exports org.evdevia.fancymail.server.api;
}
