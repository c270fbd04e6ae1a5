/**
 * Declares the fancymail command module, which provides one service Component implementation.
 */
module org.evdevia.fancymail.cmd {
	requires org.evdevia.svc.api;
	requires org.evdevia.fancymail.server.api;
	requires org.evdevia.util.base;

	requires org.slf4j;

	exports org.evdevia.fancymail.cmd;
	
	provides org.evdevia.svc.api.Component with org.evdevia.fancymail.cmd.FancymailCmdComponent;
}
