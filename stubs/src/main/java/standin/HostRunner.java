// Host runner: plays the host platform's part for local runs and tests. It reads a scenario (JSON), starts
// the stand-in servers it names on loopback, sets the request context and system properties, puts files
// into the attachment file service, seeds the in-memory ORM, runs the steps as the platform would and
// prints what each step returned or showed; at the end, the rows of each entity the steps changed.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class HostRunner {

    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");
    private final List<String> out = new ArrayList<>();
    private AbstractFormPlugin plugin;
    private FormView view;

    private HostRunner() {
    }

    public static void main(String[] args) throws Exception {
        run(Files.readString(Path.of(args[0])));
        System.exit(0);
    }

    /** Runs a scenario and gives the lines it printed. */
    public static synchronized List<String> run(String scenario) {
        Store.clear();
        GaiRagService.clear();
        GaiPrivacyService.clear();
        FileServiceFactory.getAttachmentFileService().clear();
        Recorder.take();
        JSONArray servers = JSON.parseObject(scenario.replaceAll("\\$\\{[\\w.]+}", "0")).getJSONArray("servers");
        MilvusStandIn milvus = servers != null && servers.contains("milvus") ? MilvusStandIn.start(0) : null;
        WebStandIn web = servers != null && servers.contains("web") ? WebStandIn.start(0) : null;
        HostRunner runner = new HostRunner();
        try {
            if (milvus != null) {
                System.setProperty("milvus.port", String.valueOf(milvus.port()));
            }
            if (web != null) {
                System.setProperty("web.address", web.address());
            }
            runner.play(JSON.parseObject(substitute(scenario), Feature.OrderedField), web);
            if (milvus != null) {
                milvus.collections().forEach(c -> runner.print("milvus " + c + ": " + milvus.rowCount(c) + " rows, index " + milvus.hasIndex(c)));
                runner.print("milvus connections open: " + milvus.openConnections());
            }
        } finally {
            if (milvus != null) {
                milvus.stop();
            }
            if (web != null) {
                web.stop();
            }
        }
        return runner.out;
    }

    private static String substitute(String text) {
        Matcher m = Pattern.compile("\\$\\{([\\w.]+)}").matcher(text);
        StringBuilder result = new StringBuilder();
        while (m.find()) {
            String value = "today".equals(m.group(1)) ? LocalDate.now().toString() : System.getProperty(m.group(1), m.group());
            m.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        return m.appendTail(result).toString();
    }

    private void print(String line) {
        out.add(line);
        System.out.println(line);
    }

    private void play(JSONObject scenario, WebStandIn web) {
        JSONObject ctx = scenario.getJSONObject("context") == null ? new JSONObject() : scenario.getJSONObject("context");
        RequestContext context = new RequestContext();
        context.setCurrUserId(ctx.containsKey("userId") ? ctx.getLongValue("userId") : 1L);
        context.setTenantId(ctx.getOrDefault("tenantId", "tenant").toString());
        context.setAccountId(ctx.getOrDefault("accountId", "account").toString());
        context.setGlobalSessionId(ctx.getOrDefault("sessionId", "session").toString());
        context.setClientFullContextPath(ctx.getOrDefault("clientPath", "http://127.0.0.1:8080/ierp/").toString());
        RequestContext.set(context);
        JSONObject properties = scenario.getJSONObject("properties");
        if (properties != null) {
            properties.forEach((k, v) -> System.setProperty(k, String.valueOf(v)));
        }
        JSONObject webSettings = scenario.getJSONObject("web");
        if (web != null && webSettings != null) {
            web.token(webSettings.getString("token"));
            if (webSettings.getJSONObject("wechat") != null) {
                web.wechat(webSettings.getJSONObject("wechat").getString("appId"), webSettings.getJSONObject("wechat").getString("secret"));
            }
            if (webSettings.getJSONArray("pages") != null) {
                List<Map<String, String>> pages = new ArrayList<>();
                webSettings.getJSONArray("pages").forEach(p -> pages.add(((JSONObject) p).toJavaObject(Map.class)));
                web.searchPages(pages);
            }
        }
        JSONObject files = scenario.getJSONObject("files");
        if (files != null) {
            files.forEach((path, content) -> FileServiceFactory.getAttachmentFileService().upload(new FileItem(path, path,
                    new ByteArrayInputStream(content.toString().startsWith("base64:") ? Base64.getDecoder().decode(content.toString().substring(7))
                            : content.toString().getBytes(StandardCharsets.UTF_8)))));
        }
        JSONObject data = scenario.getJSONObject("data");
        if (data != null) {
            data.forEach((entity, rows) -> ((JSONArray) rows).forEach(row -> Store.save(toObject(entity, (JSONObject) row))));
        }
        Store.takeChanged();
        JSONArray steps = scenario.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            print("> " + step.toJSONString());
            PrintStream stdout = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            String failure = null;
            try {
                System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
                step(step, i + 1);
            } catch (Throwable e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                failure = "exception: " + cause.getClass().getSimpleName() + ": " + cause.getMessage();
            } finally {
                System.setOut(stdout);
            }
            List<String> lines = new ArrayList<>();
            printed.toString(StandardCharsets.UTF_8).lines().forEach(line -> lines.add("print: " + line));
            lines.addAll(Recorder.take());
            if (failure != null) {
                lines.add(failure);
            }
            lines.forEach(line -> print("  " + line));
        }
        for (String entity : Store.takeChanged()) {
            Store.select(entity, null, null).forEach(row -> print(entity + ": " + JSON.toJSONString(plain(row), SerializerFeature.WriteDateUseDateFormat)));
        }
        GaiRagService.files().forEach((repo, list) -> list.forEach(file -> print("knowledge base " + repo + " file " + file.get("fileName") + ":\n"
                + new String(readFile(file.get("filePath").toString()), StandardCharsets.UTF_8).strip())));
    }

    private static byte[] readFile(String path) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileServiceFactory.getAttachmentFileService().download(path, bytes, null);
        return bytes.toByteArray();
    }

    private void step(JSONObject step, int number) throws Exception {
        if (step.containsKey("open")) {
            Object id = step.get("id");
            String form = step.getString("form");
            DynamicObject data = id != null ? Store.find(form, id) : toObject(form, step.getJSONObject("values") == null ? new JSONObject() : step.getJSONObject("values"));
            String pageId = step.getString("pageId") == null ? "page-" + number : step.getString("pageId");
            view = "bill".equals(step.getString("view")) ? new BillView(pageId, data) : new FormView(pageId, data);
            plugin = (AbstractFormPlugin) Class.forName(step.getString("open")).getConstructor().newInstance();
            plugin.setView(view);
            // Only registerListener, afterCreateNewData for new data and beforeBindData run here;
            // the platform also calls initialize before registerListener and afterBindData after
            // beforeBindData.
            plugin.registerListener(new EventObject(view));
            if (id == null) {
                plugin.afterCreateNewData(new EventObject(view));
            }
            plugin.beforeBindData(new EventObject(view));
        } else if (step.containsKey("itemClick")) {
            if (step.containsKey("selected")) {
                ((BillList) view.getControl("billlistap")).setSelectedRows(selected(step.getJSONArray("selected")));
            }
            Toolbar toolbar = step.containsKey("toolbar") ? view.getControl(step.getString("toolbar")) : (Toolbar) view.getControls().stream()
                    .filter(c -> c instanceof Toolbar && !((Toolbar) c).getItemClickListeners().isEmpty()).findFirst().orElseThrow();
            for (ItemClickListener listener : toolbar.getItemClickListeners()) {
                listener.itemClick(new ItemClickEvent(toolbar, step.getString("itemClick")));
            }
        } else if (step.containsKey("click")) {
            Control control = view.getControl(step.getString("click"));
            for (ClickListener listener : control.getClickListeners()) {
                listener.click(new EventObject(control));
            }
        } else if (step.containsKey("f7")) {
            String key = step.getString("f7");
            BasedataEdit edit = view.getControl(key);
            FormShowParameter parameter = Boolean.FALSE.equals(step.getBoolean("list")) ? new FormShowParameter() : new ListShowParameter();
            for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
                listener.beforeF7Select(new BeforeF7SelectEvent(edit, () -> key, parameter));
            }
            // No selection form opens here, and the parameter the listeners set is only recorded;
            // the platform goes on to show the form it describes.
            Recorder.add("f7 " + key + ": " + parameter);
        } else if (step.containsKey("change")) {
            String field = step.getString("change");
            Object value = toValue(field, step.get("value"), true);
            Object old = view.getModel().getValue(field);
            view.getModel().setValue(field, value);
            // The change is reported on row 0 whatever the field is; the platform passes the index
            // of the entry row that changed.
            plugin.propertyChanged(new PropertyChangedArgs(() -> field, new ChangeData[]{new ChangeData(0, old, value)}));
        } else if (step.containsKey("operate")) {
            String key = step.getString("operate");
            FormOperate operate = "save".equals(key) ? new Save() : new FormOperate(key);
            BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(operate);
            plugin.beforeDoOperation(args);
            if (args.isCancel()) {
                Recorder.add("operation " + key + " cancelled");
            } else {
                // Any operation that is not cancelled saves the page's data here, whatever its
                // key; in the platform an operation does what its type defines, so a delete
                // removes the row rather than saving it.
                SaveServiceHelper.save(new DynamicObject[]{view.getModel().getDataEntity()});
                Recorder.add("operation " + key + " done, id " + view.getModel().getDataEntity().getPkValue());
                plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, key));
            }
        } else if (step.containsKey("closed")) {
            plugin.closedCallBack(new ClosedCallBackEvent(view, step.getString("closed"), selected(step.getJSONArray("selected"))));
        } else if (step.containsKey("postMessage")) {
            String key = step.getString("postMessage");
            JSONObject params = step.getJSONObject("params") == null ? new JSONObject() : step.getJSONObject("params");
            plugin.customEvent(new CustomEventArgs(view.getControl(key), key, step.getString("method"), params.toJSONString()));
        } else if (step.containsKey("gpt")) {
            IGPTAction action = (IGPTAction) Class.forName(step.getString("gpt")).getConstructor().newInstance();
            Map<String, String> params = new HashMap<>();
            if (step.getJSONObject("params") != null) {
                step.getJSONObject("params").forEach((k, v) -> params.put(k, v == null || v instanceof String ? (String) v : JSON.toJSONString(v)));
            }
            Recorder.add("result: " + JSON.toJSONString(action.invokeAction(step.getString("action"), params), SerializerFeature.WriteMapNullValue));
        } else if (step.containsKey("import")) {
            BatchImportPlugin importPlugin = (BatchImportPlugin) Class.forName(step.getString("import")).getConstructor().newInstance();
            Map<String, Object> option = new HashMap<>();
            if (step.getString("importType") != null) {
                option.put("importtype", step.getString("importType"));
            }
            importPlugin.setContext(new ImportContext(option));
            List<ImportBillData> rows = new ArrayList<>();
            JSONArray data = step.getJSONArray("rows");
            for (int i = 0; i < data.size(); i++) {
                rows.add(new ImportBillData(data.getJSONObject(i), i));
            }
            ImportLogger logger = new ImportLogger();
            Method beforeSave = BatchImportPlugin.class.getDeclaredMethod("beforeSave", List.class, ImportLogger.class);
            beforeSave.setAccessible(true);
            // Only beforeSave runs here and the rows left after it are not saved; the platform
            // goes on to save them after this hook.
            beforeSave.invoke(importPlugin, rows, logger);
            logger.getLogs().forEach(Recorder::add);
            Recorder.add("import failed " + logger.getFailed() + ", saves rows " + JSON.toJSONString(rows.stream().map(ImportBillData::getDataIndex).toArray()));
        } else {
            throw new IllegalArgumentException("unknown step");
        }
    }

    private static ListSelectedRowCollection selected(JSONArray ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        ids.forEach(id -> rows.add(new ListSelectedRow(id instanceof Number ? ((Number) id).longValue() : id)));
        return rows;
    }

    /** A row of the scenario: {"entity": e, "id": n} is a reference, an array of objects an entry. */
    private static DynamicObject toObject(String entity, JSONObject row) {
        DynamicObject object = new DynamicObject(entity);
        row.forEach((k, v) -> object.set(k, "id".equals(k) && v instanceof Number ? ((Number) v).longValue() : toValue(k, v, false)));
        return object;
    }

    private static Object toValue(String field, Object value, boolean load) {
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("entity")) {
            JSONObject ref = (JSONObject) value;
            DynamicObject stored = load ? Store.find(ref.getString("entity"), ref.get("id")) : null;
            return stored != null ? stored : toObject(ref.getString("entity"), new JSONObject(Map.of("id", ref.get("id"))));
        }
        if (value instanceof JSONArray && !((JSONArray) value).isEmpty() && ((JSONArray) value).get(0) instanceof JSONObject) {
            DynamicObjectCollection entries = new DynamicObjectCollection(field);
            ((JSONArray) value).forEach(row -> entries.add(toObject(field, (JSONObject) row)));
            return entries;
        }
        return value instanceof String && DATE.matcher((String) value).matches()
                ? new Date(Timestamp.valueOf(value.toString().length() == 10 ? value + " 00:00:00" : value.toString()).getTime()) : value;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) value).getValues().forEach((k, v) -> map.put(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : plain(v)));
            return map;
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(plain(row)));
            return rows;
        }
        return value;
    }
}
