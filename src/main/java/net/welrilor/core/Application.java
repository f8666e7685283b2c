/*
 * Runs named modulets as a message service. On init it reads the 'common' config and loads, in
 * order, a message table, option sets (which become enum types), databases, modulet paths, a
 * default modulet config and templates. It then registers per-thread supporting services and
 * modulet filters. For each request, process gets a ModuletContext, either one prepared earlier on
 * the same thread by startSupportingServices or one it starts itself. It logs the input, fills
 * defaults, checks readiness and constraints, runs the modulet through the filters and logs the
 * output. Failures become a status on an output message instead of being thrown to the caller.
 */
package net.welrilor.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.xml.namespace.QName;

import net.welrilor.datatypes.EnumTypeAllValid;
import net.welrilor.datatypes.ExportAnnex;
import net.welrilor.datatypes.PrecheckAnnex;
import net.welrilor.message.LWS_MessageFormatFactory;

import org.welrilor.core.Attachment;
import org.welrilor.core.External;
import org.welrilor.core.Message;
import org.welrilor.core.MessageInterface;
import org.welrilor.core.MessageSchema;
import org.welrilor.core.MessageSchemaFormat;
import org.welrilor.core.MessageService;
import org.welrilor.core.Options;
import org.welrilor.core.OptionsFormat;
import org.welrilor.core.ResourceService;
import org.welrilor.core.ServiceContext;
import org.welrilor.core.UserService;
import org.welrilor.datatypes.Annex;
import org.welrilor.datatypes.BasicType;
import org.welrilor.datatypes.ConstraintViolationException;
import org.welrilor.datatypes.DataType;
import org.welrilor.datatypes.EnumType;
import org.welrilor.datatypes.Hierarchy;
import org.welrilor.datatypes.HierarchyType;
import org.welrilor.datatypes.InputType;
import org.welrilor.datatypes.Record;
import org.welrilor.datatypes.RecordType;
import org.welrilor.datatypes.Recordset;
import org.welrilor.datatypes.RecordsetType;
import org.welrilor.datatypes.TypeDef;
import org.welrilor.datatypes.TypesFactory;
import org.welrilor.datatypes.TypesRegistry;
import org.welrilor.sql.Database;
import org.welrilor.sql.SQLClassLoaderImpl;
import org.welrilor.sql.SQLService;
import org.welrilor.util.BasicLogKinds;
import org.welrilor.util.ComputingCache;
import org.welrilor.util.Config;
import org.welrilor.util.ConfigKey;
import org.welrilor.util.ConsoleLogger;
import org.welrilor.util.Logger;
import org.welrilor.util.MessageTable;
import org.welrilor.util.MessageTableFormat;
import org.welrilor.util.NamedException;
import org.welrilor.util.Resolver;
import org.welrilor.util.ResourceResolver;
import org.welrilor.util.ServiceDirectory;
import org.welrilor.util.ServiceManager;
import org.welrilor.util.TlsService;
import org.welrilor.util.UnaryFunction;

/**
 * Subclasses can override the component, service and context hooks below, and applySecurity, to
 * change how requests are prepared.
 */
public class Application implements MessageService {
	protected ServiceContext serviceCtx;
	private Config cfg;
	private Config defaultMC;
	private Map<String, Config> templates = new HashMap<String, Config>();
	private ModuletFilter[] filters;
	/**
	 * Passes the context from startSupportingServices to the next process call on the same thread.
	 * process removes it at once, so each prepared context is used by one call only.
	 */
	private static final ThreadLocal<ModuletContext> tl_mctx = new ThreadLocal<ModuletContext>();
	/**
	 * True when common/mode is 'dev', which is also the value used when no mode is set. It makes
	 * every call reload modulet info, appends stack traces to generic error text, and is handed to
	 * each database.
	 */
	protected boolean DEV_MODE;

	/**
	 * Loader used by getModuletInfo outside dev mode. Checked failures from loadModuletInfo are
	 * rethrown as a RuntimeException that names the modulet.
	 */
	private ComputingCache<String, ModuletInfo> moduletInfoes = new ComputingCache<String, ModuletInfo>(
			new UnaryFunction<String, ModuletInfo>() {
				public ModuletInfo call(String moduletId) {
					try {
						return loadModuletInfo(moduletId);
					} catch (Exception e) {
						throw new RuntimeException("load '" + moduletId + "' modulet error", e);
					}
				}
			});
	private Database defaultDB;
	private String defaultDBName;
	/**
	 * Keyed by the lower-cased config key name, and getDatabase lower-cases its argument too, so
	 * database names match case-insensitively.
	 */
	private Map<String, Database> databases = new HashMap<String, Database>();
	/**
	 * Stays null unless resource/options is configured. getOptions and the enum factory look names
	 * up in lower case.
	 */
	private Map<String, Options> optionses;
	private MessageTable messageTable;
	private ServiceDirectory serviceDir;

	/**
	 * Base resource folders for the .mi and .mc files; init fails if either is missing.
	 */
	private String miPath, mcPath;

	@Override
	public void init(ServiceContext ctx) {
		serviceCtx = ctx;
		cfg = serviceCtx.getConfig();
		serviceCtx.log("application start......");
		String mode = cfg.getKey("common").getStringValue("mode", "dev");
		serviceCtx.log("application mode:" + mode);
		DEV_MODE = "dev".equalsIgnoreCase(mode);
		createApplicationComponents();
		serviceDir = new ServiceDirectory();
		registerSupportingServices(serviceDir);
		initFilters();
		serviceCtx.log("application started");
	}

	@Override
	public void destroy() {
		destroyFilters();
	}

	@Override
	public Annex createAnnex(String namespaceURI) {
		if (namespaceURI.equals(PrecheckAnnex.NAMESPACE)) {
			return new PrecheckAnnex();
		}
		if (namespaceURI.equals(ExportAnnex.NAMESPACE)) {
			return new ExportAnnex();
		}
		return null;
	}

	@Override
	public MessageInterface getModuletInterface(String moduletId) {
		ModuletInfo mif = null;
		try {
			mif = getModuletInfo(moduletId);
		} catch (Exception e) {
			throw new RuntimeException(moduletId, e);
		}
		return mif == null ? null : mif.getMessageInterface();
	}

	@Override
	public TlsService startSupportingServices(String moduletId, Message input, Subject subject) throws Exception {
		ModuletInfo minf = getModuletInfo(moduletId);
		ModuletContext mctx = this.createModuletContext(input, minf, subject);
		tl_mctx.set(mctx);
		return TlsService.start(serviceDir, mctx);
	}

	@Override
	public Message process(String moduletId, Message input, Subject subject) {
		MessageSchema outSchema = null;
		Message output = null;
		TlsService tlsService = null;

		try {
			ModuletContext mctx = tl_mctx.get();

			// No context was prepared, so services start here. tlsService keeps a reference so the
			// finally block ends them.
			if (mctx == null) {
				tlsService = startSupportingServices(moduletId, input, subject);
				mctx = tl_mctx.get();
			}

			// The context is removed before anything else can fail, so a stale context never
			// reaches a later call on this thread.
			tl_mctx.remove();// now 'mctx' is the current ModuletContext
			ModuletInfo minf = mctx.getModuletInfo();
			MessageInterface mi = minf.getMessageInterface();
			outSchema = mi.getOutputSchema();
			// The output is built before any check, so a readiness failure or an exception can
			// still set its status.
			output = outSchema.newInstance();
			writeMessageLog(moduletId, mi.getInputSchema(), input, "input");

			applySecurity(mctx);

			// Defaults are filled before readiness is checked, so defaulted values are already
			// present when isReady runs.
			applyDefaults(input);

			// If the input is not ready the modulet is skipped. The output then carries the
			// notReadyFields status and is logged and returned like a normal result.
			boolean inputIsReady = checkInputIsReady(input, output);
			if (inputIsReady) {
				checkInputConstraint(input);

				try {
					Modulet modulet = minf.getInstance();
					process(modulet, input, output, minf.getConfig());
				} catch (Exception e) {
					// Records the error on the context so that, when services end, the SQL manager
					// passes false to SQLService.end.
					mctx.setError(e);
					throw e;
				}
			}
			writeMessageLog(moduletId, outSchema, output, "output");
			return output;
		} catch (Exception e) {
			// The failure happened before the output existed. If even the output schema is unknown
			// (the context or modulet info could not be obtained), an empty schema is used.
			if (output == null) {
				if (outSchema == null) {// must fail at GET CONTEXT or
										// GET MODULET INFO
					outSchema = new MessageSchema(new ArrayList<>());
				}
				output = new Message(outSchema);
			}
			if (e instanceof NamedException) {
				NamedException ne = (NamedException) e;
				// For a NamedException the status id is its message id, and the text comes from
				// the message table (null if there is no table).
				output.setStatus(ne.getMsgId(), formatMessage(ne.getMsgId(), ne.getData()));
			} else {
				String errormsg = null;
				if (messageTable != null) {
					// Other exceptions are first mapped by the message table. If no text is found,
					// the exception is logged and a generic 'Failed' text is built from the
					// modulet id, the caller's UID and a timestamp. Plain "Failed" is used when
					// there is no table.
					errormsg = messageTable.format(e);
				}
				if (errormsg == null) { // not found message text
					Logger logger = TlsService.get(Logger.class);
					if (logger != null)
						logger.log(e, null);

					errormsg = messageTable == null ? null : messageTable.format("net.welrilor.core.Failed", moduletId, getUID(subject), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date()));

					if (errormsg == null) {
						errormsg = "Failed";
					}

					if (DEV_MODE) {
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						e.printStackTrace(pw);
						pw.close();
						errormsg += "\n" + sw.toString();
					}
				}

				output.setStatus("ERROR", errormsg);
			}
			// writeMessageLog returns at once when no Logger is available on this thread.
			writeMessageLog(moduletId, outSchema, output, "output");
			return output;
		} finally {
			// Only services started by this call are ended here; services started through
			// startSupportingServices are left to their caller.
			if (tlsService != null) {
				tlsService.end();
			}
		}
	}

	protected Config getConfig() {
		return cfg;
	}

	private boolean checkInputIsReady(Message input, Message output) {
		// Collects the names of fields that are not ready. For example, fields a and b give "a,b",
		// which is then formatted through the message table when one exists. The status id is the
		// message key either way.
		ArrayList<String> fillback = new ArrayList<String>();
		boolean isReady = input.isReady(fillback);
		String errormsg = "";
		if (!isReady) {
			int len = fillback.size();
			for (int i = 0; i < len; i++) {
				errormsg += fillback.get(i) + ",";
			}
			// Drops the trailing comma left by the loop.
			errormsg = errormsg.substring(0, errormsg.length() - 1);
			if (messageTable != null)
				errormsg = messageTable.format("net.welrilor.core.notReadyFields", errormsg);
			output.setStatus("net.welrilor.core.notReadyFields", errormsg);
			return isReady;
		}
		return isReady;
	}

	public void log(String message) {
		serviceCtx.log(message);
	}

	public void log(String message, Throwable throwable) {
		serviceCtx.log(message, throwable);
	}

	public InputStream getResource(String path) {
		return serviceCtx.getResource(path);
	}

	/**
	 * A null or empty name gives the default database, which is null when no databases are
	 * configured.
	 */
	public Database getDatabase(String name) {
		// if name is null, return default db
		if (name == null || name.length() == 0)
			return defaultDB;
		return databases.get(name.toLowerCase());
	}

	public String formatMessage(String id, Object... data) {
		return messageTable == null ? null : messageTable.format(id, data);
	}

	public MessageTable getMessageTable() {
		return messageTable;
	}

	/**
	 * Returns null when no options were loaded or the name is empty.
	 */
	public Options getOptions(String name) {
		if (name == null || name.length() == 0 || optionses == null)
			return null;
		return optionses.get(name.toLowerCase());
	}

	/**
	 * Any missing required key throws a RuntimeException, which makes init fail before services or
	 * filters are set up.
	 */
	protected void createApplicationComponents() {
		ConfigKey commKey = cfg.getKey("common");
		if (commKey == null) {
			throw new RuntimeException("application config must has 'common' key");
		}
		ConfigKey rsKey = commKey.getKey("resource");
		if (rsKey != null) {
			// load message table
			String msgTablePath = rsKey.getStringValue("messages");
			if (msgTablePath != null) {
				try {
					// The table is parsed with a resolver relativized to its own path, and its
					// load failure is reported with the file name.
					messageTable = new MessageTableFormat(getRelativizeResolver(msgTablePath)).parse(serviceCtx.getResource(msgTablePath));
					serviceCtx.log("message table loaded");
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException("load messagetable error, filename is '" + msgTablePath + "'");
				}
			}

			// load options
			String optionsPath = rsKey.getStringValue("options");
			if (optionsPath != null) {
				optionses = new HashMap<String, Options>();

				try {
					new OptionsFormat(optionses).parse(serviceCtx.getResource(optionsPath));
					serviceCtx.log("options loaded");
				} catch (Exception e) {
					throw new RuntimeException("load options error, filename is '" + optionsPath + "'");
				}
			}

			// register enum types
			if ((optionses != null && !optionses.isEmpty())) {
				String style = rsKey.getStringValue("enum-type-style", "strict");
				serviceCtx.log("enum-type-style:" + style);
				TypesRegistry.register(new TypesFactory() {
					@Override
					public BasicType typeOf(TypeDef typedef) {
						if (!typedef.name.equalsIgnoreCase("enum"))
							return null;

						String[] args = typedef.getArguments();
						Options opt = null;
						// Exactly one argument names the option set. For example, enum(Color)
						// looks up "color". No argument, several arguments or an unknown set
						// throws IllegalArgumentException with the typedef text.
						String vsName = (args.length == 1 ? args[0] : null);

						if (vsName != null)
							vsName = vsName.toLowerCase();

						if (vsName != null && (opt = optionses.get(vsName)) != null) {
							boolean isArray = (typedef.mode == BasicType.ARRAY_MODE);
							Set<String> vsSet = opt.valueSet();

							// The style "permissive" uses EnumTypeAllValid. Any other style,
							// including the default "strict", uses EnumType.
							if ("permissive".equalsIgnoreCase(style))
								return new EnumTypeAllValid(isArray, vsSet, vsName);

							return new EnumType(isArray, vsSet, vsName);
						}

						throw new IllegalArgumentException(typedef.toString());
					}

				});

				serviceCtx.log("enum types registered");
			}

		}

		ConfigKey dbKey = commKey.getKey("database");
		// load database
		if (dbKey != null) {
			Iterable<String> it = dbKey.getKeyNames();
			if (it != null) {
				Database db, firstDB = null;
				String firstDBName = null;
				serviceCtx.log("database load start......");
				// Each child key of 'database' is one database, and both 'class' and 'url' are
				// required. Any failure aborts init.
				for (String t : it) {
					ConfigKey k = dbKey.getKey(t);
					String c = k.getStringValue("class");
					String url = k.getStringValue("url");

					if (c == null || url == null) {
						serviceCtx.log("load '" + t + "' database error, " + "'class' and 'url' param can not be null");
						throw new RuntimeException("load '" + t + "' database error, " + "'class' and 'url' param can not be null");
					}

					db = null;
					try {
						db = createDatabase(c, url);
						db.setDevModeFlag(DEV_MODE);
						serviceCtx.log(db.getDriverVersion());
					} catch (Exception e) {
						serviceCtx.log("load '" + t + "' database error", e);
						throw new RuntimeException("load '" + c + "' database error", e);
					}

					// The first database in key order becomes the default unless a 'default' value
					// is given.
					if (firstDB == null) {
						// use the first database as defaults db
						firstDB = db;
						firstDBName = t.toLowerCase();
					}
					databases.put(t.toLowerCase(), db);
					serviceCtx.log("'" + t + "' database loaded");
				}

				// try to assgin default database
				String default_dbName = dbKey.getStringValue("default");
				// A named default must match a loaded database, ignoring case, or init fails.
				if (default_dbName != null) {
					// assgin default database by name

					defaultDB = databases.get(default_dbName.toLowerCase());
					if (defaultDB == null) {
						throw new RuntimeException("assign default database error, '" + default_dbName + "' not exist");
					}
					defaultDBName = default_dbName.toLowerCase();
				} else {
					// use the first database as default database
					defaultDB = firstDB;
					defaultDBName = firstDBName;
				}
				serviceCtx.log("default database is '" + defaultDBName + "'");
				serviceCtx.log("database load started");
			}
		}
		// load modulet
		ConfigKey mk = cfg.getKey("common/modulet");
		if (mk == null) {
			serviceCtx.log("application config must has 'common/modulet' key");
			throw new RuntimeException("application config must has 'common/modulet' key");
		}

		// load interface path
		ConfigKey tk = mk.getKey("interface");
		if (tk == null) {
			serviceCtx.log("application config must has 'common/modulet/interface' key");
			throw new RuntimeException("application config must has 'common/modulet/interface' key");
		}

		miPath = tk.getStringValue("path");
		if (miPath == null) {
			serviceCtx.log("not assign messageinteface path");
			throw new RuntimeException("not assign messageinteface path");
		}

		// load config
		ConfigKey ck = mk.getKey("config");
		if (ck == null) {
			serviceCtx.log("application config must has 'common/modulet/config' key");
			throw new RuntimeException("application config must has 'common/modulet/config' key");
		}

		// load config path
		if (ck != null) {
			mcPath = ck.getStringValue("path");
			if (mcPath == null) {
				serviceCtx.log("not assign moduletconfig path");
				throw new RuntimeException("not assign moduletconfig path");
			}

			// Exported once here; loadModuletInfo merges it under every modulet's config.
			ConfigKey defaultMCKey = ck.getKey("default");
			if (defaultMCKey != null) {
				defaultMC = cfg.export("common/modulet/config/default");
				serviceCtx.log("modulet default config loaded");
			}

			// load templates config
			ConfigKey templatesKey = ck.getKey("templates");

			if (templatesKey != null) {
				Iterable<String> it = templatesKey.getKeyNames();
				if (it != null) {
					// Templates are stored under lower-cased names, matching the lower-cased
					// lookup in loadModuletInfo.
					for (String t : it) {
						templates.put(t.toLowerCase(), cfg.export("common/modulet/config/templates/" + t));
					}
				}
				serviceCtx.log("templates loaded");
			}
		}
	}

	/**
	 * The class needs a public constructor taking the URL string. Its SQL class loader maps a name
	 * such as a.b.Q to "<common/sqlclass path>/a/b/Q.sqlclass". When no such path is configured,
	 * every name resolves to null.
	 */
	protected Database createDatabase(String className, String url) throws Exception {
		Database db = (Database) Class.forName(className).getConstructor(String.class).newInstance(url);
		SQLClassLoaderImpl loader = new SQLClassLoaderImpl(db);
		db.setClassLoader(loader);
		final ConfigKey sqlclasskey = serviceCtx.getConfig().getKey("common/sqlclass");
		final String sqlclasspath = sqlclasskey != null ? sqlclasskey.getStringValue("path") : null;
		loader.setResourceResolver(new ResourceResolver(new Resolver<InputStream>() {
			@Override
			public InputStream resolve(String path) {
				path = path.replace('.', '/') + ".sqlclass";
				if (sqlclasspath != null) {
					return serviceCtx.getResource(sqlclasspath + "/" + path);
				}
				return null;
			}
		}, null));
		return db;
	}

	/**
	 * Registers four services in this order. The ResourceService delegates to this application's
	 * message table, options and resources.
	 */
	protected void registerSupportingServices(ServiceDirectory serviceDir) {
		serviceDir.register(ResourceService.class, new ResourceService() {

			@Override
			public String formatMessage(String id, Object... data) {
				return Application.this.formatMessage(id, data);
			}

			@Override
			public Options getOptions(String name) {
				return Application.this.getOptions(name);
			}

			@Override
			public InputStream getResource(String path) {
				return Application.this.getResource(path);
			}

		});

		serviceCtx.log("ResourceService rigestered");

		registerLogService(serviceDir);
		serviceCtx.log("LogService rigestered");

		registerSQLService(serviceDir);
		serviceCtx.log("SQLService rigestered");

		registerUserService(serviceDir);
		serviceCtx.log("UserService rigestered");
	}

	protected void registerLogService(ServiceDirectory serviceDir) {
		serviceDir.register(Logger.class, new ConsoleLogger(null));
	}

	protected void registerSQLService(ServiceDirectory serviceDir) {
		serviceDir.register(SQLService.class, new ServiceManager<SQLService, ModuletContext>() {

			@Override
			public SQLService createService(ModuletContext ctx) {
				String dbName = ctx.getModuletInfo().getDbName();
				Database db = defaultDB;
				if (dbName != null) {
					db = databases.get(dbName.toLowerCase());
					if (db == null) {
						throw new RuntimeException("'" + dbName + "' is not exist");
					}
				}
				SQLService sql = db.newService(true, db.newContext());
				sql.setLogger(TlsService.get(Logger.class));
				return sql;
			}

			@Override
			public void destroyService(SQLService obj, ModuletContext ctx) {
				// Ends with true when no error was recorded on the context and false otherwise. A
				// failure while ending becomes a RuntimeException.
				boolean b = ctx.getError() == null;
				try {
					obj.end(b);
				} catch (Exception e) {
					throw new RuntimeException("close database connection error");

				}
			}

		});
	}

	protected void registerUserService(ServiceDirectory serviceDir) {
		serviceDir.register(UserService.class, new ServiceManager<UserService, ModuletContext>() {

			@Override
			public UserService createService(ModuletContext ctx) {
				Subject subject = ctx.getSubject();

				if (subject == null)
					return null;

				String name = getUID(subject);
				if (name == null)
					return null;

				int i = name.indexOf('@');
				if (i < 0)
					return null;

				final String userId = name.substring(0, i), orgId = name.substring(i + 1);

				return new UserService() {

					@Override
					public String getUserId() {
						return userId;
					}

					@Override
					public String getOrgId() {
						return orgId;
					}

					@Override
					public String addFile(String fid, Attachment am) {
						throw new UnsupportedOperationException();
					}

					@Override
					public void deleteFile(String fid) {
						throw new UnsupportedOperationException();
					}

					@Override
					public Recordset queryFiles() {
						throw new UnsupportedOperationException();
					}

					@Override
					public Attachment getFile(String fid) {
						throw new UnsupportedOperationException();
					}

				};
			}

			@Override
			public void destroyService(UserService obj, ModuletContext ctx) {
			}

		});
	}

	protected ModuletContext createModuletContext(Message input, ModuletInfo minf, Subject subject) {
		return new ModuletContext(input, minf, subject);
	}

	/**
	 * Empty hook run before defaults are applied. An exception thrown by an override is turned
	 * into an error status by process.
	 */
	protected void applySecurity(ModuletContext mctx) throws Exception {

	}

	/**
	 * Dots in the id become path segments, so "a.b.c" reads mcPath/a/b/c.mc and miPath/a/b/c.mi.
	 * The config is merged in the order default, then template, then the modulet's own file.
	 * Exactly one of 'class' and 'template' must be set, and 'id' is required.
	 */
	private ModuletInfo loadModuletInfo(String moduletId) throws Exception {
		Config tmc = new Config();
		String moduletPath = moduletId.replace('.', '/');
		InputStream in = null;
		try {
			in = getResource(mcPath + "/" + moduletPath + ".mc");
			if (in == null) {
				throw new Exception("'" + moduletId + ".mc' not found");
			}
			tmc.load(in, getRelativizeResolver(mcPath));
		} catch (Exception e) {
			throw new RuntimeException("load '" + moduletId + ".mc' error", e);
		}
		ConfigKey commonKey = tmc.getKey("common");
		if (commonKey == null) {
			throw new Exception("moduletid: '" + moduletId + "', " + "modulet config must has 'common' key");
		}
		Config mc = null;

		String t = commonKey.getStringValue("template");
		Config tc = null;
		if (t != null) {
			tc = templates.get(t.toLowerCase());
			if (tc == null)
				throw new Exception("moduletid: '" + moduletId + "', " + "'" + t + "' template not exist");
		}

		// merge
		if (defaultMC != null) {
			mc = tc != null ? defaultMC.merge(tc).merge(tmc) : defaultMC.merge(tmc);
		} else {
			mc = tc != null ? tc.merge(tmc) : tmc;
		}

		MessageInterface mi = null;

		try {
			in = getResource(miPath + "/" + moduletPath + ".mi");

			if (in == null)
				throw new Exception("'" + moduletId + ".mi' not found");

			mi = new MessageSchemaFormat().parse(in);
		} catch (Exception e) {
			throw new RuntimeException("load '" + moduletId + ".mi' error", e);
		}

		ModuletInfo minf = new ModuletInfo(mc, mi);
		minf.id = commonKey.getStringValue("id");
		if (minf.id == null) {
			throw new Exception("moduletid: '" + moduletId + "', " + " not assgin 'id'");
		}

		String tt = commonKey.getStringValue("class");
		if (t != null && tt != null) {
			throw new Exception("moduletid: '" + moduletId + "', " + "'class' and 'template' only has one");
		}

		if (t == null && tt == null) {
			throw new Exception("moduletid: '" + moduletId + "', " + "class and template both not specified");
		}

		// get class
		String rt = tt != null ? tt : t;
		// When a template is used, the class name comes from the template's common/class, not from
		// the modulet file.
		if (rt.equalsIgnoreCase(t)) {
			ConfigKey tk = templates.get(rt.toLowerCase()).getKey("common");
			if (tk == null) {
				throw new Exception("moduletid: '" + moduletId + "', " + "'" + rt + "' template must has 'common' key");
			}

			rt = tk.getStringValue("class");
			if (rt == null) {
				throw new Exception("moduletid: '" + moduletId + "', " + "'" + rt + "' template not assgin 'class'");
			}
		}

		minf.clazz = Class.forName(rt);

		// get database
		tt = commonKey.getStringValue("database");
		// With no 'database' value the modulet uses the default database name chosen at init.
		minf.dbName = tt == null ? this.defaultDBName : tt;

		return minf;
	}

	/**
	 * Dev mode reloads the .mc and .mi files on every call, so edits show up without a restart.
	 * Otherwise the loader is used.
	 */
	protected ModuletInfo getModuletInfo(String moduletId) throws Exception {
		if (DEV_MODE) {
			return loadModuletInfo(moduletId);
		} else {
			return moduletInfoes.get(moduletId);
		}
	}

	/**
	 * filters is null when none are configured, and then the modulet runs directly.
	 */
	public void process(Modulet modulet, Message input, Message output, Config cfg) throws Exception {
		if (filters != null) {
			new FilterChain(filters, modulet).doFilter(input, output, cfg);
		} else
			modulet.process(input, output, cfg);
	}

	/**
	 * Each child of common/filter that has a 'class' is created with its no-arg constructor. It is
	 * initialized with its exported 'config' subkey, or null when there is none. Keys without a
	 * class are skipped, and any failure aborts init.
	 */
	private void initFilters() {
		serviceCtx.log("init filters start......");
		// load filters
		ConfigKey filtersKey = cfg.getKey("common/filter");
		if (filtersKey == null)
			return;

		Iterable<String> it = filtersKey.getKeyNames();

		ArrayList<ModuletFilter> list = new ArrayList<ModuletFilter>();
		String filterName = null;

		for (String t : it) {
			try {
				ConfigKey fk = filtersKey.getKey(t);
				filterName = fk.getStringValue("class");

				if (filterName != null) {
					ModuletFilter f = (ModuletFilter) Class.forName(filterName).newInstance();
					ConfigKey fkk = fk.getKey("config");
					Config fkcfg = null;
					if (fkk != null) {
						fkcfg = cfg.export("common/filter/" + t + "/config");
					}
					f.init(this, fkcfg);
					list.add(f);
					serviceCtx.log("'" + t + "' filter started");
				}
			} catch (Exception e) {
				serviceCtx.log("'" + t + "' moduletfilter init error", e);
				throw new RuntimeException("'" + t + "' moduletfilter init error");
			}
		}

		int len = list.size();
		if (len > 0) {
			filters = new ModuletFilter[len];
			for (int i = 0; i < len; i++)
				filters[i] = list.get(i);
		}

		serviceCtx.log("init filters started");
	}

	/**
	 * Destroys the filters in creation order, then clears the array so process runs modulets
	 * directly.
	 */
	private void destroyFilters() {
		if (this.filters != null) {
			for (ModuletFilter f : this.filters) {
				f.destroy();
			}
		}
		this.filters = null;

	}

	/**
	 * If mark() on a recordset returns false, it is replaced by the result of populate(null),
	 * which is stored back in the message. After formatting, each collected recordset is reset.
	 * The formatted bytes are decoded as UTF-8 for the log line.
	 */
	private void writeMessageLog(String moduletId, MessageSchema schema, Message msg, String msgFlag) {
		LWS_MessageFormatFactory mff = new LWS_MessageFormatFactory();
		Logger logger = TlsService.get(Logger.class);
		if (logger == null) // no supporting services: the modulet could not be loaded
			return;

		ByteArrayOutputStream bout = new ByteArrayOutputStream();

		ArrayList<Recordset> rsList = new ArrayList<Recordset>();

		for (int i = 0; i < schema.getCount(); i++) {
			if (schema.getType(i) instanceof RecordsetType) {
				Recordset rs = (Recordset) msg.get(i);
				if (rs == null)
					continue;
				if (!rs.mark()) {
					rs = rs.populate(null);
					msg.set(i, rs);
				}
				rsList.add(rs);
			}
		}

		try {
			mff.newMessageFormat(schema, new Resolver<Annex>() {

				@Override
				public Annex resolve(String name) {

					return createAnnex(name);
				}
			}).format(msg, bout);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		try {
			logger.log(BasicLogKinds.INFO, msgFlag + " message(" + moduletId + "):" + new String(bout.toByteArray(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

		for (int i = 0; i < rsList.size(); i++) {
			rsList.get(i).reset();
		}

		rsList.clear();
	}

	/**
	 * Fills null top-level input fields and null fields of present records with their InputType
	 * defaults. Defaults can refer to other input fields first and to the External by QName
	 * second. Fields are handled in schema order, so a default that refers to a later field sees
	 * that field before its own default is set.
	 */
	private void applyDefaults(Message input) {
		MessageSchema schema = input.getSchema();
		DataType t = null;
		Object v = null;
		final External ext = input.getExt();
		Resolver<Object> resolver = new Resolver<Object>() {
			@Override
			public Object resolve(String name) {
				if (input.has(name))
					return input.get(name);
				return (ext != null ? ext.get(new QName(name)) : null);
			}
		};

		for (int i = 0; i < schema.getCount(); i++) {
			t = schema.getType(i);
			v = input.get(i);

			if (t instanceof InputType && v == null) {
				InputType it = (InputType) schema.getType(i);
				Object dv = it.getDefault(resolver);
				input.set(i, dv);
			} else if (t instanceof RecordType) {
				if (v == null)
					continue; // record is nullable
				RecordType rt = (RecordType) t;
				Record tv = (Record) v;
				for (int j = 0; j < rt.getCount(); j++) {
					if (tv.get(j) == null && rt.getType(j) instanceof InputType) {
						InputType it = (InputType) rt.getType(j);
						Object dv = it.getDefault(resolver);
						tv.set(j, dv);
					}
				}
			} else if (t instanceof RecordsetType) {
				// ???? unsupport at current
			} else if (t instanceof HierarchyType) {
				if (v == null)
					continue;
				// ???? unsupport at current
				// 可以递规
			}
		}
	}

	/**
	 * Null fields are skipped. Recordsets go through the same mark/populate step as in logging and
	 * are reset after their records are checked. Hierarchies are checked from the root's children
	 * downward. Any violation propagates to process.
	 */
	private void checkInputConstraint(Message input) {
		MessageSchema schema = input.getSchema();
		DataType t = null;
		String n = null;
		Object v = null;
		final External ext = input.getExt();
		Resolver<Object> resolver = new Resolver<Object>() {
			@Override
			public Object resolve(String name) {
				if (input.has(name))
					return input.get(name);
				return (ext != null ? ext.get(new QName(name)) : null);
			}
		};

		for (int i = 0; i < schema.getCount(); i++) {
			t = schema.getType(i);
			v = input.get(i);
			n = schema.getName(i);

			if (t instanceof InputType) {
				InputType it = (InputType) schema.getType(i);

				if (v != null) {
					fieldConstraint(it, n, v, resolver);
				}

			} else if (t instanceof RecordType) {
				if (v != null) {
					recordConstraint((Record) v, resolver);
				}
			} else if (t instanceof RecordsetType) {
				if (v == null)
					continue; // recordset is nullable
				Recordset tv = (Recordset) v;
				if (!tv.mark()) {
					tv = tv.populate(null);
					input.set(i, tv);
				}

				for (Record r = null; (r = tv.next()) != null;) {
					if (r != null)
						recordConstraint(r, resolver);
				}
				tv.reset();
			} else if (t instanceof HierarchyType) {
				if (v == null)
					continue;

				Hierarchy tv = (Hierarchy) v;
				Hierarchy.Node rn = tv.getRootNode();
				hierarchyConstraint(rn, resolver);
			}
		}
	}

	/**
	 * Checks depth-first: each child is checked, then all of its descendants, then its next
	 * sibling. The node passed in is not checked.
	 */
	private void hierarchyConstraint(Hierarchy.Node n, Resolver<Object> resolver) {
		for (Hierarchy.Node t = n.getFirstChild(); t != null; t = t.getNextSibling()) {
			if (t != null)
				recordConstraint(t, resolver);
			hierarchyConstraint(t, resolver);
		}
	}

	/**
	 * Tags a violation with the field name before rethrowing it, so the error reports which field
	 * failed.
	 */
	private void fieldConstraint(InputType it, String name, Object v, Resolver<Object> resolver) {
		try {
			if (v != null)
				it.applyConstraint(v, resolver);
		} catch (ConstraintViolationException e) {
			e.setSubject(name);
			throw e;
		}
	}

	/**
	 * Checks only InputType fields of the record; fieldConstraint skips null values.
	 */
	private void recordConstraint(Record r, Resolver<Object> resolver) {
		RecordType rt = r.getType();
		for (int j = 0; j < rt.getCount(); j++) {
			BasicType bt = rt.getType(j);
			if (bt instanceof InputType) {
				InputType it = (InputType) bt;
				fieldConstraint(it, rt.getName(j), r.get(j), resolver);
			}
		}
	}

	/**
	 * Inside the resolver, 'path' is the requested resource; the outer path is used only for
	 * relativize.
	 */
	private ResourceResolver getRelativizeResolver(String path) {
		return new ResourceResolver(new Resolver<InputStream>() {
			@Override
			public InputStream resolve(String path) {
				return serviceCtx.getResource(path);
			}

		}, null).relativize(path);
	}

	/**
	 * Returns the lower-cased database names in the map's own unspecified order.
	 */
	protected String[] getDbNames() {
		Set<String> names = databases.keySet();
		String[] arr = new String[names.size()];
		int i = 0;
		for (String name : names) {
			arr[i] = name;
			i++;
		}
		return arr;
	}

	/**
	 * Returns the trimmed name of the first UID principal found, or null when there is no subject
	 * or no UID. With several UIDs, which one is chosen depends on the set's order.
	 */
	private String getUID(Subject subject) {
		if (subject == null)
			return null;
		Set<UID> set = subject.getPrincipals(UID.class);
		if (set != null) {
			for (Iterator<UID> iterator = set.iterator(); iterator.hasNext();) {
				UID uid = iterator.next();
				return uid.getName().trim();
			}

		}
		return null;
	}

}
