/*
 * Receives every debugger request over HTTP and turns it into one call on a new DebuggerService.
 * service reads the numeric action parameter and, only when the server runs in debug mode, builds
 * the service and its ThreadManager and hands them to dispatch. dispatch first deserializes a
 * ServerAsk from the request body, with a class-name filter. It then reads the id and any row, col
 * or count parameters and calls the matching service method. init and destroy start and stop one
 * shared background DebuggerMonitor.
 */
package com.quatafen.ecloud.server.debug;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.server.QVS;
import com.quatafen.ecloud.util.InitialUtil;
import com.quatafen.ide.custom.server.ServerAsk;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 用来处理所有的请求
 *
 */
public class DebuggerServlet extends HttpServlet {
    // 所有请求可能的取值
    public static final int ACTION_ADDCOLUMN = 1;
    public static final int ACTION_ADDROW = 2;
    public static final int ACTION_BINDPARAMSGET = 3;
    public static final int ACTION_CALCEXP = 4;
    public static final int ACTION_CLOSE = 5;
    public static final int ACTION_CLOSE_BY_TOKEN = 31;
    public static final int ACTION_CLOSEJOBSPACE = 6;
    public static final int ACTION_CONTEXTPARAMSLIST = 7;
    public static final int ACTION_CREATEDEBUG = 8;
    public static final int ACTION_CURSOR_PEEK = 32;
    public static final int ACTION_CUT = 9;
    public static final int ACTION_ENVPARAMLIST = 10;
    public static final int ACTION_GETCELLDISPTYPES = 11;
    public static final int ACTION_GETSEGMENTVALUE = 12;
    public static final int ACTION_GETVALUE = 13;
    public static final int ACTION_HASRETURN = 14;
    public static final int ACTION_INSERTCOLUMN = 15;
    public static final int ACTION_INSERTROW = 16;
    public static final int ACTION_INTERRUPT = 17;
    public static final int ACTION_RUN = 18;
    public static final int ACTION_RUNNEXT = 19;
    public static final int ACTION_RUNCELL = 20;
    public static final int ACTION_RUNTO = 21;
    public static final int ACTION_SETEXP = 22;
    public static final int ACTION_SETEXPS = 23;
    public static final int ACTION_REMOVECOLUMN = 24;
    public static final int ACTION_REMOVEROW = 25;
    public static final int ACTION_RESET = 26;
    public static final int ACTION_SETPARAMS = 27;
    public static final int ACTION_JOBSPACEPARAMLIST = 28;
    public static final int ACTION_STEPIN = 29;
    public static final int ACTION_STOP = 30;
    public static final int ACTION_RESETGLOBALENV = 33;

    /**
     * Static, so all instances of this servlet share one monitor; init starts it only when none
     * exists, and destroy clears it so a later init can start a fresh one.
     */
    private static DebuggerMonitor debuggerMonitor;

    public void init() throws ServletException {
        try {
            // Any exception from loading is taken as the functions already being loaded, and
            // start-up goes on.
            InitialUtil.loadClientAcloudFunctions();
        } catch (Exception e) {
            Logger.info("debugger: functions already loaded");
        }

        ComputeEnv.instance().setIsQvs(true);
        // 关闭超时未访问的debugger
        if (debuggerMonitor == null) {
            debuggerMonitor = new DebuggerMonitor();
            // A daemon thread does not keep the JVM alive on its own.
            debuggerMonitor.setDaemon(true);
            debuggerMonitor.start();
        }
    }

    public void destroy() {
        if (debuggerMonitor != null) {
            debuggerMonitor.stopIt();
            debuggerMonitor = null;
        }
    }

    /**
     * Debug mode is run mode 1; any other mode logs a notice and makes service refuse the request.
     */
    private boolean checkRunMode() {
        // 运行模式1为调试模式
        boolean isDebugMode = QVS.getRunMode() == 1;
        if (!isDebugMode) {
            Logger.info("You are debugging in an invalid server mode.");
        }
        return isDebugMode;
    }

    /**
     * 所有请求到达的入口
     * 
     * @param req 请求对象
     * @param res 响应对象
     * @throws ServletException
     * @throws IOException
     */
    public void service(ServletRequest req, ServletResponse res)
            throws ServletException, IOException {
        // 根据action的值，调用不同的请求进行处理
        String action = req.getParameter("action");
        // Stays -999 when action is missing or not a number; no case matches -999, so dispatch
        // then does nothing after reading the body.
        Integer ia = -999;
        try {
            ia = Integer.parseInt(action);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!checkRunMode()) {
            // Outside debug mode, close-by-token still gets an empty reply through the
            // two-argument commonReply, while every other action gets the error JSON below.
            if (ia == ACTION_CLOSE_BY_TOKEN) {
                ReplyUtil.commonReply((HttpServletResponse) res, new HashMap());
                return;
            }
            RuntimeException runtimeException = new RuntimeException(
                    "You are debugging in an invalid server mode.");
            ReplyUtil.replyErrorJson((HttpServletResponse) res,
                    ResultJson.CODE_ERROR, ResultJson.STATUS_ERROR,
                    runtimeException);
            return;
        }

        // A new service and ThreadManager are made per request, but ThreadManager keeps its maps
        // in static fields, so running threads stay visible across requests.
        DebuggerService dc = new DebuggerService();
        ThreadManager dtm = new ThreadManager();
        dc.setDtm(dtm);

        dispatch((HttpServletRequest) req, (HttpServletResponse) res, dc, ia);

    }

    /**
     * 只用来解析请求，把参数读出后交给dc处理，业务逻辑全在dc中。
     * 
     * @param req
     * @param res
     * @param dc
     * @param action
     */
    private void dispatch(HttpServletRequest req, HttpServletResponse res,
            DebuggerService dc, Integer action) {
        ObjectInputStream ois = null;
        ServerAsk ask = null;
        try {
            // Overrides both resolve hooks so that each class name in the stream, including the
            // interfaces of proxy classes, goes through checkClassName before any class is loaded.
            ois = new ObjectInputStream(req.getInputStream()) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    checkClassName(desc.getName());
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces)
                        throws IOException, ClassNotFoundException {
                    for (String name : interfaces) {
                        checkClassName(name);
                    }
                    return super.resolveProxyClass(interfaces);
                }
            };
            // Exactly one object is read from the body. If reading or the cast fails, the
            // exception is printed and ask stays null.
            Object o = ois.readObject();
            ask = (ServerAsk) o;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        String token = req.getParameter("token");
        token = ask.getToken();
        Integer id = null;
        try {
            // id is optional here: a missing or non-numeric id makes toInt throw, the empty catch
            // swallows it, and id stays null.
            String strid = req.getParameter("id");
            id = toInt(strid);
        } catch (Exception e) {

        }
        String count;
        Integer counti;
        Integer row;
        Integer col;
        // The Integer action is unboxed for the switch; service always passes a value, at least
        // -999.
        switch (action) {
        case ACTION_ADDCOLUMN:
            count = req.getParameter("count");
            counti = toInt(count);
            dc.addCol(req, id, counti, res);
            break;
        case ACTION_ADDROW:
            count = req.getParameter("count");
            counti = toInt(count);
            dc.addRow(req, id, counti, res);
            break;
        case ACTION_BINDPARAMSGET:
            dc.bindParamsGet(req, id, res);
            break;
        case ACTION_CALCEXP:
            // Actions that need data from the body (calcExp, start, cut, runTo, setExp, setExps,
            // setParams, closeByToken) get the deserialized ServerAsk. The others get the raw
            // request and read query parameters.
            dc.calcExp(ask, id, res);
            break;
        case ACTION_CLOSE:
            dc.close(req, id, res);
            break;
        case ACTION_CLOSEJOBSPACE:
            dc.closeSpace(req, id, res);
            break;
        case ACTION_CONTEXTPARAMSLIST:
            dc.contextParamList(req, id, res);
            break;
        case ACTION_CREATEDEBUG:
            // 创建调试
            String spl = req.getParameter("spl");
            String userId = req.getParameter("userId");
            // Creating a debugger takes the script from the spl parameter and the owner from
            // userId; no id is used, since the debugger does not exist yet.
            dc.start(ask, userId, spl, req, res);
            break;
        case ACTION_CUT:
            dc.cut(ask, id, res);
            break;
        case ACTION_ENVPARAMLIST:
            dc.envParamList(req, id, res);
            break;
        case ACTION_GETCELLDISPTYPES:
            dc.getCellDispTypes(req, id, res);
            break;
        case ACTION_GETSEGMENTVALUE:
            row = toInt(req.getParameter("row"));
            col = toInt(req.getParameter("col"));
            // from and num give the start and size of the segment to fetch at cell row/col; both
            // are required, because toInt throws on a missing value.
            Integer from = toInt(req.getParameter("from"));
            Integer num = toInt(req.getParameter("num"));
            dc.getSegmentValue(req, id, row, col, from, num, res);
            break;
        case ACTION_GETVALUE:
            row = toInt(req.getParameter("row"));
            col = toInt(req.getParameter("col"));
            dc.getValue(req, id, row, col, res);
            break;
        case ACTION_HASRETURN:
            dc.hasReturn(req, id, res);
            break;
        case ACTION_INSERTCOLUMN:
            col = toInt(req.getParameter("col"));
            counti = toInt(req.getParameter("count"));
            dc.insertCol(req, id, col, counti, res);
            break;
        case ACTION_INSERTROW:
            row = toInt(req.getParameter("row"));
            counti = toInt(req.getParameter("count"));
            dc.insertRow(req, id, row, counti, res);
            break;
        case ACTION_INTERRUPT:
            dc.interrupt(req, id, res);
            break;
        case ACTION_RUN:
            dc.onemotion_run(req, id, res);
            break;
        case ACTION_RUNNEXT:
            dc.onemotion_runNext(req, id, res);
            break;
        case ACTION_RUNCELL:
            row = toInt(req.getParameter("row"));
            col = toInt(req.getParameter("col"));
            dc.onemotion_runCell(req, id, row, col, res);
            break;
        case ACTION_RUNTO:
            row = toInt(req.getParameter("row"));
            col = toInt(req.getParameter("col"));
            // runTo takes its target cell from the query parameters but everything else from the
            // ServerAsk.
            dc.runTo(ask, id, row, col, res);
            break;
        case ACTION_SETEXP:
            row = toInt(req.getParameter("row"));
            col = toInt(req.getParameter("col"));

            dc.onemotion_setExp(ask, id, row, col, res);

            break;
        case ACTION_SETEXPS:

            dc.onemotion_setExps(ask, id, res);

            break;
        case ACTION_REMOVECOLUMN:
            col = toInt(req.getParameter("col"));
            counti = toInt(req.getParameter("count"));
            dc.removeCol(req, id, col, counti, res);
            break;
        case ACTION_REMOVEROW:
            row = toInt(req.getParameter("row"));
            counti = toInt(req.getParameter("count"));
            dc.removeRow(req, id, row, counti, res);
            break;
        case ACTION_RESET:
            dc.reset(req, id, res);
            break;
        // 设置参数
        case ACTION_SETPARAMS:
            dc.setParams(ask, id, req, res);
            break;
        case ACTION_JOBSPACEPARAMLIST:
            dc.spaceParamList(req, id, res);
            break;
        // 单步进入
        case ACTION_STEPIN:
            row = toInt(req.getParameter("row"));
            col = toInt(req.getParameter("col"));
            dc.stepIn(req, id, row, col, res);
            break;
        case ACTION_STOP:
            dc.stop(req, id, res);

            break;
        case ACTION_CLOSE_BY_TOKEN:
            // Closing by token uses only the ServerAsk, which carries the token; the id parameter
            // is ignored.
            dc.closeByToken(ask, res);
            break;
        case ACTION_CURSOR_PEEK:
            // 游标预览
            row = toInt(req.getParameter("row"));
            col = toInt(req.getParameter("col"));
            // n is passed to peek along with the cursor cell; like row and col it must be present
            // and numeric.
            Integer n = toInt(req.getParameter("n"));
            dc.peek(req, id, row, col, n, res);
            break;
        case ACTION_RESETGLOBALENV:
            // Resetting the global environment goes straight to the DebuggerManager singleton and
            // does not use the per-request service.
            DebuggerManager.getInstance().resetGlobalEnv(res);
            break;
        default:
            break;
        }

    }

    /**
     * Integer.parseInt throws NumberFormatException on null or non-numeric text. Only the id read
     * catches it; for other parameters it leaves dispatch and service.
     */
    public Integer toInt(String str) {
        int parseInt = Integer.parseInt(str);
        return parseInt;
    }

    private static void checkClassName(String name) throws InvalidClassException {
        String n = name;
        // Array descriptors are unwrapped to their element class: "[[Ljava.lang.String;" loses
        // both brackets and the L…; wrapper, leaving "java.lang.String". Primitive arrays such as
        // "[I" return at once without a prefix check.
        if (n.startsWith("[")) {
            while (n.startsWith("[")) {
                n = n.substring(1);
            }
            if (n.startsWith("L") && n.endsWith(";")) {
                n = n.substring(1, n.length() - 1);
            } else {
                return;
            }
        }
        // Only names under java. or com.quatafen. pass. Any other name throws
        // InvalidClassException, which makes readObject in dispatch fail.
        if (!n.startsWith("java.") && !n.startsWith("com.quatafen.")) {
            throw new InvalidClassException(name, "Unsupported class");
        }
    }
}
