// Host stand-in: opens a form by number as the platform does: its registry plug-ins on a view and model, its events in order.
package kd.bos.mvc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.PictureEdit;
import kd.bos.form.field.TextAreaEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.mvc.list.ListView;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

/**
 * Opens forms by number. What belongs to a form comes from the form registry, the classpath resource
 * {@code form-registry.txt} (all of them, merged), one statement a line, '#' starts a comment:
 * <pre>
 * &lt;form number&gt; &lt;kind&gt; &lt;plug-in class&gt; ...      kind: bill | base | list | dynamic | mobile | print
 * &lt;form number&gt; controls &lt;key&gt;=&lt;control class&gt; ...   (key * : the class of every other key)
 * &lt;form number&gt; tabpages &lt;tab key&gt; &lt;tab page key&gt; ...   (a Tab and its TabPages, in order)
 * &lt;bill form number&gt; printtemplates &lt;print template number&gt; ...
 * &lt;print template number&gt; datasources &lt;custom data source name&gt; ...
 * </pre>
 * A number may have a line per kind (a bill and its list); the kind opened is the show parameter's (bill, list,
 * mobile), else the first the registry names, else dynamic, and its plug-ins are attached in the order listed. A
 * list shown without a form number is looked up by its bill form number. A control class is a simple name in the
 * platform's control packages or a full name; a field without a registered class gets the control of its kind
 * (base data, date, entry, ...) from the entity's field list. Print templates are never opened: a bill's print
 * (selecttplprint) runs its first print template's plug-ins on the template's data sources (see print).
 * <p>
 * Opening fires, in order: initialize, registerListener, preOpenForm (a cancel closes the form and shows its
 * message on the parent), loadCustomControlMetas (after it the custom params are JSON, as the platform's are after
 * their trip to the client), createNewData and afterCreateNewData (or afterLoadData for a
 * bill opened with its primary key; neither for a list), beforeBindData, afterBindData, and for a list
 * filterContainerInit. The child forms that a view shows are opened the same way.
 */
public final class FormHost {

    private static final Log LOG = LogFactory.getLog(FormHost.class);
    private static final String REGISTRY = "form-registry.txt";
    private static final String DEFAULT_CONTROL = "*";
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.form.cardentry.", "kd.bos.list.", "kd.bos.ext.form.control."};

    private static Map<String, Form> forms;

    private FormHost() {
    }

    /** What the registry says of one form number: its plug-ins by kind (in the order named) and its controls. */
    private static final class Form {
        private final Map<String, List<String>> plugins = new LinkedHashMap<>();
        private final Map<String, String> controls = new LinkedHashMap<>();
        private final Map<String, List<String>> tabPages = new LinkedHashMap<>();
        private final List<String> dataSources = new ArrayList<>();
        private final List<String> printTemplates = new ArrayList<>();

        private String firstKind() {
            return plugins.isEmpty() ? null : plugins.keySet().iterator().next();
        }

        private List<String> pluginsOf(String kind) {
            List<String> of = plugins.get(kind);
            if (of == null && "bill".equals(kind)) {
                of = plugins.get("base");
            }
            return of == null ? new ArrayList<>() : of;
        }
    }

    /** Opens the form with the status (a new bill, list, dynamic or mobile form by its registry kind). */
    public static FormView open(String formId, OperationStatus status) {
        String kind = form(formId).firstKind();
        FormShowParameter parameter;
        if ("bill".equals(kind) || "base".equals(kind)) {
            parameter = new BillShowParameter();
        } else if ("list".equals(kind)) {
            parameter = new ListShowParameter();
        } else if ("mobile".equals(kind)) {
            parameter = new MobileFormShowParameter();
        } else {
            parameter = new FormShowParameter();
        }
        parameter.setFormId(formId);
        parameter.setStatus(status);
        return open(parameter);
    }

    /** Opens the saved bill of that primary key. */
    public static BillView openBill(String formId, Object pkId, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(status);
        return (BillView) open(parameter);
    }

    /** Opens the form the parameter names; null when a plug-in cancelled it in preOpenForm. */
    public static FormView open(FormShowParameter parameter) {
        FormView.setOpener((parent, child) -> open(child));
        String formId = parameter.getFormId();
        if (formId == null && parameter instanceof ListShowParameter) {
            formId = ((ListShowParameter) parameter).getBillFormId();
        }
        Form form = form(formId);
        String kind = kindOf(parameter, form);
        if ("print".equals(kind)) {
            throw new IllegalArgumentException(formId + " is a print template, not a form");
        }
        FormView view = newView(parameter, kind);
        registerControlTypes(view, form);
        for (String className : form.pluginsOf(kind)) {
            view.addPlugin(newPlugin(className));
        }
        FormViewPluginProxy proxy = view.getPluginProxy();
        proxy.fireInitialize();
        proxy.fireRegisterListener(new EventObject(view));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        proxy.firePreOpenForm(preOpen);
        if (preOpen.isCancel()) {
            IFormView parent = view.getParentView();
            if (parent != null && preOpen.getCancelMessage() != null) {
                parent.showTipNotification(preOpen.getCancelMessage());
            }
            LOG.info(parameter.getFormId() + " not opened: " + preOpen.getCancelMessage());
            SessionManager.getCurrent().remove(view.getPageId());
            return null;
        }
        proxy.fireLoadCustomControlMetas(new LoadCustomControlMetasArgs(parameter));
        parameter.getCustomParams().replaceAll((key, value) -> json(value));
        if (!(view instanceof ListView)) {
            AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
            Object pkId = view instanceof BillView ? ((BillView) view).getOpenPkId() : null;
            if (pkId != null && model.load(pkId)) {
                proxy.fireAfterLoadData(new EventObject(view));
            } else {
                model.createNewData();
                proxy.fireAfterCreateNewData(new EventObject(view));
            }
        }
        proxy.fireBeforeBindData(new EventObject(view));
        proxy.fireAfterBindData(new EventObject(view));
        if (view instanceof ListView) {
            FilterContainerInitArgs filterContainer = new FilterContainerInitArgs(view);
            proxy.fireFilterContainerInit(filterContainer);
            ((ListView) view).setCommonFilterColumns(filterContainer.getCommonFilterColumns());
        }
        return view;
    }

    /**
     * Prints the bill of that primary key with the form's first print template (the one the user picks): the
     * template's print plug-ins load each of its custom data sources. The rows by data source; null when the
     * form has no print template.
     */
    public static Map<String, List<DataRowSet>> print(String formId, Object pkId) {
        List<String> templates = form(formId).printTemplates;
        if (templates.isEmpty()) {
            return null;
        }
        Form template = form(templates.get(0));
        List<AbstractPrintPlugin> plugins = new ArrayList<>();
        for (String className : template.pluginsOf("print")) {
            try {
                plugins.add((AbstractPrintPlugin) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("cannot attach print plug-in " + className, e);
            }
        }
        Map<String, List<DataRowSet>> rows = new LinkedHashMap<>();
        for (String dataSource : template.dataSources) {
            CustomDataLoadEvent evt = new CustomDataLoadEvent(templates.get(0), new CustomDataSource(dataSource, pkId));
            for (AbstractPrintPlugin plugin : plugins) {
                plugin.loadCustomData(evt);
            }
            rows.put(dataSource, evt.getCustomDataRows());
        }
        return rows;
    }

    /** The view of the child form of that number the parent opened last and that is still open, or null. */
    public static FormView child(FormView parent, String formId) {
        List<FormShowParameter> shown = parent.getShownForms();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (formId.equals(shown.get(i).getFormId())) {
                IFormView child = SessionManager.getCurrent().getView(shown.get(i).getPageId());
                if (child instanceof FormView) {
                    return (FormView) child;
                }
            }
        }
        return null;
    }

    /**
     * A custom param as the platform hands it back after sending it to the client: data objects (their declared
     * properties and id), beans and maps become JSONObject, collections and arrays JSONArray, enums their name,
     * dates their text (yyyy-MM-dd HH:mm:ss); plain values stay.
     */
    private static Object json(Object value) {
        if (value == null || value instanceof JSON || value instanceof CharSequence || value instanceof Number
                || value instanceof Boolean || value instanceof Character) {
            return value;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof DynamicObject) {
            DynamicObject data = (DynamicObject) value;
            JSONObject object = new JSONObject(true);
            object.put("id", data.getPkValue());
            for (IDataEntityProperty property : data.getDataEntityType().getProperties()) {
                object.put(property.getName(), json(data.get(property.getName())));
            }
            return object;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject(true);
            ((Map<?, ?>) value).forEach((key, item) -> object.put(String.valueOf(key), json(item)));
            return object;
        }
        if (value instanceof Iterable) {
            JSONArray array = new JSONArray();
            for (Object item : (Iterable<?>) value) {
                array.add(json(item));
            }
            return array;
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.add(json(Array.get(value, i)));
            }
            return array;
        }
        return JSON.toJSON(value);
    }

    private static String kindOf(FormShowParameter parameter, Form form) {
        if (parameter instanceof ListShowParameter) {
            return "list";
        } else if (parameter instanceof BillShowParameter) {
            return form.plugins.containsKey("base") ? "base" : "bill";
        } else if (parameter instanceof MobileFormShowParameter) {
            return "mobile";
        }
        return form.firstKind() == null ? "dynamic" : form.firstKind();
    }

    private static FormView newView(FormShowParameter parameter, String kind) {
        switch (kind) {
            case "bill":
            case "base":
                return new BillView(parameter);
            case "list":
                return new ListView(parameter);
            case "mobile":
                return new MobileFormView(parameter);
            default:
                return new FormView(parameter);
        }
    }

    private static IFormPlugin newPlugin(String className) {
        try {
            return (IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("cannot attach plug-in " + className, e);
        }
    }

    /**
     * Each field of the form's entity gets the control class of its kind, each tab of the registry its pages; the
     * registry's control classes come last.
     */
    private static void registerControlTypes(FormView view, Form form) {
        if (!(view instanceof ListView) && view.getEntityId() != null) {
            registerFieldControls(view, EntityMetadataCache.getDataEntityType(view.getEntityId()));
        }
        for (Map.Entry<String, List<String>> tab : form.tabPages.entrySet()) {
            view.registerControlType(tab.getKey(), Tab.class);
            for (String page : tab.getValue()) {
                view.registerControlType(page, TabPage.class);
            }
            view.registerControlItems(tab.getKey(), tab.getValue());
        }
        for (Map.Entry<String, String> control : form.controls.entrySet()) {
            if (DEFAULT_CONTROL.equals(control.getKey())) {
                view.setDefaultControlType(controlClass(control.getValue()));
            } else {
                view.registerControlType(control.getKey(), controlClass(control.getValue()));
            }
        }
    }

    private static void registerFieldControls(FormView view, DynamicObjectType type) {
        for (IDataEntityProperty property : type.getProperties()) {
            Class<? extends Control> control = controlOf(property);
            if (control != null) {
                view.registerControlType(property.getName(), control);
            }
            if (property instanceof EntryProp && ((DynamicCollectionProperty) property).getItemType() != null) {
                registerFieldControls(view, ((DynamicCollectionProperty) property).getItemType());
            }
        }
    }

    private static Class<? extends Control> controlOf(IDataEntityProperty property) {
        if (property instanceof MulBasedataProp) {
            return MulBasedataEdit.class;
        } else if (property instanceof BasedataProp) {
            return BasedataEdit.class;
        } else if (property instanceof EntryProp) {
            return EntryGrid.class;
        } else if (property instanceof AttachmentProp) {
            return AttachmentEdit.class;
        } else if (property instanceof DateProp) {
            return DateEdit.class;
        } else if (property instanceof DecimalProp) {
            return DecimalEdit.class;
        } else if (property instanceof ComboProp) {
            return ComboEdit.class;
        } else if (property instanceof PictureProp) {
            return PictureEdit.class;
        } else if (property instanceof TextAreaProp) {
            return TextAreaEdit.class;
        } else if (property instanceof TextProp) {
            return TextEdit.class;
        } else if (property instanceof FieldProp) {
            return FieldEdit.class;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Control> controlClass(String name) {
        List<String> candidates = new ArrayList<>();
        if (name.indexOf('.') >= 0) {
            candidates.add(name);
        } else {
            for (String controlPackage : CONTROL_PACKAGES) {
                candidates.add(controlPackage + name);
            }
        }
        for (String candidate : candidates) {
            try {
                return (Class<? extends Control>) Class.forName(candidate).asSubclass(Control.class);
            } catch (ClassNotFoundException e) {
                // the next package
            }
        }
        throw new IllegalArgumentException(REGISTRY + ": no control class " + name);
    }

    private static synchronized Form form(String formId) {
        if (forms == null) {
            forms = readRegistry();
        }
        Form form = forms.get(formId);
        return form == null ? new Form() : form;
    }

    private static Map<String, Form> readRegistry() {
        Map<String, Form> read = new HashMap<>();
        try {
            Enumeration<URL> urls = FormHost.class.getClassLoader().getResources(REGISTRY);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        int hash = line.indexOf('#');
                        String[] tokens = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
                        if (tokens.length >= 2) {
                            readStatement(read.computeIfAbsent(tokens[0], k -> new Form()), tokens);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + REGISTRY, e);
        }
        return read;
    }

    private static void readStatement(Form form, String[] tokens) {
        if ("datasources".equals(tokens[1]) || "printtemplates".equals(tokens[1])) {
            List<String> names = "datasources".equals(tokens[1]) ? form.dataSources : form.printTemplates;
            names.addAll(Arrays.asList(tokens).subList(2, tokens.length));
            return;
        }
        if ("tabpages".equals(tokens[1]) && tokens.length > 2) {
            form.tabPages.put(tokens[2], new ArrayList<>(Arrays.asList(tokens).subList(3, tokens.length)));
            return;
        }
        if ("controls".equals(tokens[1])) {
            for (int i = 2; i < tokens.length; i++) {
                int eq = tokens[i].indexOf('=');
                form.controls.put(tokens[i].substring(0, eq), tokens[i].substring(eq + 1));
            }
            return;
        }
        List<String> plugins = form.plugins.computeIfAbsent(tokens[1], k -> new ArrayList<>());
        for (int i = 2; i < tokens.length; i++) {
            plugins.add(tokens[i]);
        }
    }
}
