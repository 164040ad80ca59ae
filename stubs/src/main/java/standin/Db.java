/* Stand-in host: its H2 database, the transactions it hands the plugin, and the plugin's tables through activeobjects-core. */
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.TransactionCallback;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

import net.java.ao.DBParam;
import net.java.ao.DefaultSchemaConfiguration;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.db.H2DatabaseProvider;
import net.java.ao.schema.Case;
import net.java.ao.schema.DefaultIndexNameConverter;
import net.java.ao.schema.DefaultSequenceNameConverter;
import net.java.ao.schema.DefaultTriggerNameConverter;
import net.java.ao.schema.DefaultUniqueNameConverter;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.EntityInfoResolverFactory;
import net.java.ao.schema.info.SimpleEntityInfoResolverFactory;

import org.h2.jdbcx.JdbcDataSource;

public final class Db implements TransactionalExecutorFactory, ActiveObjects {
    private static final AtomicInteger DATABASES = new AtomicInteger();

    private final JdbcDataSource h2 = new JdbcDataSource();
    private final DisposableDataSource dataSource = (DisposableDataSource) Proxy.newProxyInstance(Db.class.getClassLoader(),
            new Class<?>[]{DisposableDataSource.class}, (proxy, method, args) -> method.getName().equals("dispose")
                    ? shutdown() : method.invoke(h2, args));
    private final EntityManager entityManager;
    private final ThreadLocal<Connection> current = new ThreadLocal<>();
    private Runnable afterWork = () -> { };

    Db() {
        h2.setURL("jdbc:h2:mem:host" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        h2.setUser("sa");
        entityManager = new EntityManager(new H2DatabaseProvider(dataSource), new Configuration());
    }

    /**
     * What runs at the end of every unit of work: writing changed pages through.
     */
    void onWork(Runnable afterWork) {
        this.afterWork = afterWork;
    }

    public EntityManager entityManager() {
        return entityManager;
    }

    void update(String sql) {
        try (Connection connection = connection(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A connection of its own that commits each statement.
     */
    Connection connection() throws SQLException {
        return dataSource.getConnection();
    }

    void dispose() {
        dataSource.dispose();
    }

    /**
     * The readOnly flag is ignored here, so the callback always gets a writable connection,
     * whereas SAL's executor marks the connection read-only when readOnly is true.
     */
    @Override
    public TransactionalExecutor createExecutor(boolean readOnly, boolean requiresNew) {
        return new Executor(requiresNew);
    }

    /**
     * A nested executor joins the transaction of the thread unless it asks for a new one.
     */
    private final class Executor implements TransactionalExecutor {
        private final boolean requiresNew;

        private Executor(boolean requiresNew) {
            this.requiresNew = requiresNew;
        }

        @Override
        public <A> A execute(TransactionCallback<A> callback) {
            Connection outer = current.get();
            if (outer != null && !requiresNew) {
                A result = callback.execute(outer);
                afterWork.run();
                return result;
            }
            try (Connection connection = dataSource.getConnection()) {
                connection.setAutoCommit(false);
                current.set(connection);
                try {
                    A result = callback.execute(connection);
                    afterWork.run();
                    connection.commit();
                    return result;
                } catch (RuntimeException | Error e) {
                    connection.rollback();
                    throw e;
                } finally {
                    current.set(outer);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public TransactionalExecutor newTransaction() {
            return new Executor(true);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        try {
            return entityManager.create(type, params);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            return entityManager.find(type, query);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> callback) {
        try {
            entityManager.stream(type, query, callback);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        try {
            return entityManager.deleteWithSQL(type, criteria, parameters);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object shutdown() {
        update("SHUTDOWN");
        return null;
    }

    /**
     * Upper-case underscore names: the converters that work with this H2.
     */
    private static final class Configuration implements EntityManagerConfiguration, NameConverters {
        private final TableNameConverter tables = new UnderscoreTableNameConverter(Case.UPPER);
        private final FieldNameConverter fields = new UnderscoreFieldNameConverter(Case.UPPER);

        @Override
        public boolean useWeakCache() {
            return true;
        }

        @Override
        public NameConverters getNameConverters() {
            return this;
        }

        @Override
        public SchemaConfiguration getSchemaConfiguration() {
            return new DefaultSchemaConfiguration();
        }

        @Override
        public EntityInfoResolverFactory getEntityInfoResolverFactory() {
            return new SimpleEntityInfoResolverFactory();
        }

        @Override
        public TableNameConverter getTableNameConverter() {
            return tables;
        }

        @Override
        public FieldNameConverter getFieldNameConverter() {
            return fields;
        }

        @Override
        public SequenceNameConverter getSequenceNameConverter() {
            return new DefaultSequenceNameConverter();
        }

        @Override
        public TriggerNameConverter getTriggerNameConverter() {
            return new DefaultTriggerNameConverter();
        }

        @Override
        public IndexNameConverter getIndexNameConverter() {
            return new DefaultIndexNameConverter();
        }

        @Override
        public UniqueNameConverter getUniqueNameConverter() {
            return new DefaultUniqueNameConverter();
        }
    }
}
