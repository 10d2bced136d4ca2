// Stands in for the platform class kd.bos.service.operation.OperationServiceImpl.
package kd.bos.service.operation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Runs entity operations: their operation plug-ins, then the operation's own work. The plug-ins of an operation are
 * named by the operation registry, the classpath resource {@code operation-registry.txt} (all of them, merged), one
 * statement a line, '#' starts a comment:
 * <pre>
 * &lt;entity number&gt; &lt;operation key&gt; &lt;operation plug-in class&gt; ...
 * </pre>
 * They run in the order listed, by the platform's order of events: beforeExecuteOperationTransaction (a plug-in that
 * cancels fails the operation on all its data, with its cancel message), beginOperationTransaction, then the
 * operation's own work.
 */
public class OperationServiceImpl {

    private static final Log LOGGER = LogFactory.getLog(OperationServiceImpl.class);

    private static final String REGISTRY = "operation-registry.txt";

    private static Map<String, List<String>> registry;

    /** Runs the operation on the stored data objects of those ids; the ids of the data done go into the result. */
    public OperationResult localInvokeOperation(String operationKey, String entityNumber, Long[] pkIds,
                                                OperateOption option) {
        // This stub ignores the option and does none of the operation's own work: it only loads
        // the data and reports the ids it found as done, changing no stored data. The platform
        // carries out the operation and passes the option on.
        DynamicObject[] dataList = BusinessDataServiceHelper.load(entityNumber, "",
            new QFilter[]{new QFilter("id", "in", Arrays.asList(pkIds))});
        OperationResult result = execute(operationKey, dataList, () -> {
            OperationResult done = new OperationResult();
            for (DynamicObject data : dataList) {
                done.getSuccessPkIds().add(data.getLong("id"));
            }
            done.setSuccess(dataList.length == pkIds.length);
            return done;
        });
        LOGGER.info("operation " + operationKey + " on " + entityNumber + ": " + result.getSuccessPkIds().size()
            + " of " + pkIds.length + " done");
        return result;
    }

    /**
     * Host: runs the operation on the data objects (of one entity): the operation plug-ins that the registry names
     * for the entity and operation key, then the operation's own work; a plug-in that cancels fails the operation.
     */
    public static OperationResult execute(String operationKey, DynamicObject[] dataEntities,
                                          Supplier<OperationResult> work) {
        List<AbstractOperationServicePlugIn> plugins = dataEntities.length == 0 ? new ArrayList<>()
            : plugins(dataEntities[0].getDataEntityType().getName(), operationKey);
        BeforeOperationArgs before = new BeforeOperationArgs(dataEntities);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(before);
        }
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            cancelled.setMessage(before.getCancelMessage());
            for (DynamicObject data : dataEntities) {
                cancelled.getAllErrorOrValidateInfo().add(
                    new OperateErrorInfo(operationKey, before.getCancelMessage(), data.getPkValue()));
            }
            return cancelled;
        }
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(dataEntities);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beginOperationTransaction(begin);
        }
        return work.get();
    }

    private static List<AbstractOperationServicePlugIn> plugins(String entityNumber, String operationKey) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : registry().getOrDefault(entityNumber + " " + operationKey, new ArrayList<>())) {
            try {
                plugins.add((AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor()
                    .newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("cannot run operation plug-in " + className, e);
            }
        }
        return plugins;
    }

    private static synchronized Map<String, List<String>> registry() {
        if (registry != null) {
            return registry;
        }
        Map<String, List<String>> read = new HashMap<>();
        try {
            Enumeration<URL> urls = OperationServiceImpl.class.getClassLoader().getResources(REGISTRY);
            while (urls.hasMoreElements()) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        int hash = line.indexOf('#');
                        String[] tokens = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
                        if (tokens.length >= 3) {
                            read.computeIfAbsent(tokens[0] + " " + tokens[1], k -> new ArrayList<>())
                                .addAll(Arrays.asList(tokens).subList(2, tokens.length));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + REGISTRY, e);
        }
        registry = read;
        return registry;
    }
}
