/*
 * Loads every Component through ServiceLoader and starts each with its own ServiceContext, which
 * answers only for the shared ServiceRegistry, a ComponentManager that logs commits, and the
 * settings. It then reads standard input until end of input or "exit" and runs each line as
 * scope:function against a CommandSet registered under that scope. Settings come from the
 * class-path resource, then from the file named by the first program argument, whose keys
 * override. Components that started are stopped in reverse start order. In a command line, a token
 * naming a @Parameter option takes the next token as its value, the remaining tokens fill the
 * other parameters in order, and a PrintStream parameter gets the output.
 */
package org.evdevia.svc.runner;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ServiceLoader;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.svc.api.cmd.Argument;
import org.evdevia.svc.api.cmd.CommandSet;
import org.evdevia.svc.api.cmd.Parameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's service runner: starts every Component on the class path with a
 * ServiceContext serving the ServiceRegistry, a ComponentManager and the settings, then runs the
 * typed commands of the registered CommandSets.
 */
public class Runner {
	private static final Logger log = LoggerFactory.getLogger(Runner.class);

	private final ServiceRegistry registry = new ServiceRegistry();
	private final Properties settings;
	private final Map<Component, ServiceContext> started = new LinkedHashMap<>();

	public Runner(Properties settings) {
		this.settings = settings;
	}

	private ServiceContext context(Component component) {
		final ComponentManager cm = () -> log.info("Component [{}] committed.", component.getClass().getName());
		final Map<Class<?>, Object> services = Map.of(ServiceRegistry.class, registry, ComponentManager.class, cm,
				Properties.class, settings);
		return new ServiceContext() {
			@Override
			public <T> Optional<T> getService(Class<T> type) {
				return Optional.ofNullable(type.cast(services.get(type)));
			}
		};
	}

	public void start() {
		for (Component component : ServiceLoader.load(Component.class)) {
			final ServiceContext context = context(component);
			try {
				component.start(context);
				started.put(component, context);
			} catch (Exception e) {
				log.error("Component [" + component.getClass().getName() + "] failed to start.", e);
			}
		}
	}

	public void stop() {
		final List<Component> components = new ArrayList<>(started.keySet());
		Collections.reverse(components);
		for (Component component : components) {
			try {
				component.stop(started.get(component));
			} catch (Exception e) {
				log.error("Component [" + component.getClass().getName() + "] failed to stop.", e);
			}
		}
		started.clear();
	}

	/**
	 * Splits a command line at white space; double quotes keep spaces and are dropped.
	 */
	static List<String> tokenize(String line) {
		final List<String> tokens = new ArrayList<>();
		final StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		boolean inToken = false;
		for (char c : line.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				inToken = true;
			} else if (Character.isWhitespace(c) && !quoted) {
				if (inToken) {
					tokens.add(sb.toString());
					sb.setLength(0);
					inToken = false;
				}
			} else {
				sb.append(c);
				inToken = true;
			}
		}
		if (quoted) {
			throw new IllegalArgumentException("Unterminated quote");
		}
		if (inToken) {
			tokens.add(sb.toString());
		}
		return tokens;
	}

	/**
	 * Runs one command line and prints its output to out; any error is printed as one line.
	 */
	public void execute(String line, PrintStream out) {
		try {
			final List<String> tokens = tokenize(line);
			if (tokens.isEmpty()) {
				return;
			}
			final String name = tokens.get(0);
			final int colon = name.indexOf(':');
			final CommandSet set = colon < 0 ? null : commandSet(name.substring(0, colon), name.substring(colon + 1));
			final Method method = set == null ? null : method(set, name.substring(colon + 1));
			if (method == null) {
				out.println("Error: unknown command [" + name + "]");
				return;
			}
			method.invoke(set, bind(name, method, tokens.subList(1, tokens.size()), out));
		} catch (InvocationTargetException e) {
			out.println("Error: " + e.getCause());
		} catch (Exception e) {
			out.println("Error: " + e.getMessage());
		}
	}

	private CommandSet commandSet(String scope, String function) {
		for (CommandSet set : registry.getServices(scope, CommandSet.class)) {
			if (set.getCommands().contains(function)) {
				return set;
			}
		}
		return null;
	}

	private static Method method(CommandSet set, String function) {
		for (Method m : set.getClass().getMethods()) {
			if (m.getName().equals(function)) {
				return m;
			}
		}
		return null;
	}

	private static Object[] bind(String name, Method method, List<String> tokens, PrintStream out) {
		final java.lang.reflect.Parameter[] params = method.getParameters();
		final Map<String, String> options = new HashMap<>();
		final List<String> arguments = new ArrayList<>();
		for (int i = 0; i < tokens.size(); ++i) {
			final String option = optionName(params, tokens.get(i));
			if (option == null) {
				arguments.add(tokens.get(i));
			} else if (i + 1 < tokens.size()) {
				options.put(option, tokens.get(++i));
			} else {
				throw new IllegalArgumentException("option [" + tokens.get(i) + "] of " + name + " needs a value");
			}
		}
		final List<String> expected = new ArrayList<>();
		for (java.lang.reflect.Parameter p : params) {
			if (p.isAnnotationPresent(Argument.class)) {
				expected.add(p.getAnnotation(Argument.class).value());
			}
		}
		if (arguments.size() != expected.size()) {
			throw new IllegalArgumentException(name + " takes " + expected.size() + " arguments " + expected + ", got "
					+ arguments.size());
		}
		final Object[] args = new Object[params.length];
		int next = 0;
		for (int i = 0; i < params.length; ++i) {
			final Parameter option = params[i].getAnnotation(Parameter.class);
			if (params[i].getType() == PrintStream.class) {
				args[i] = out;
			} else if (option != null) {
				args[i] = convert(options.getOrDefault(option.names()[0], option.absentValue()), params[i].getType());
			} else {
				args[i] = convert(arguments.get(next++), params[i].getType());
			}
		}
		return args;
	}

	/**
	 * Gives the first name of the option that token names, or null when it names none.
	 */
	private static String optionName(java.lang.reflect.Parameter[] params, String token) {
		for (java.lang.reflect.Parameter p : params) {
			final Parameter option = p.getAnnotation(Parameter.class);
			if (option != null && List.of(option.names()).contains(token)) {
				return option.names()[0];
			}
		}
		return null;
	}

	private static Object convert(String value, Class<?> type) {
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(value);
		}
		return value;
	}

	public static Properties settings(String file) throws IOException {
		final Properties settings = new Properties();
		try (InputStream in = Runner.class.getResourceAsStream("/fancymail.properties")) {
			if (in != null) {
				settings.load(in);
			}
		}
		if (file != null) {
			try (InputStream in = new FileInputStream(file)) {
				settings.load(in);
			}
		}
		return settings;
	}

	public static void main(String[] args) throws Exception {
		final Runner runner = new Runner(settings(args.length > 0 ? args[0] : null));
		runner.start();
		final boolean interactive = System.console() != null;
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while (true) {
			if (interactive) {
				System.out.print("svc> ");
				System.out.flush();
			}
			line = in.readLine();
			if (line == null || line.trim().equals("exit")) {
				break;
			}
			runner.execute(line, System.out);
		}
		runner.stop();
	}
}
