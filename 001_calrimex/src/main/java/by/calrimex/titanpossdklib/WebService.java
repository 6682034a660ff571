/*
 * Serves a local HTTP API in which each path hands its request to one WebFmHelper method, and all
 * handlers work on the single FModule passed in. main reads its settings from system properties
 * and exits with status 1 if BasePath is empty. It copies BasePath and DebugLevel into BASE_DIR
 * and DEBUG_LEVEL before the first logger is created, then builds and initializes FModule and
 * starts the server. An init failure is only logged, so the server still comes up. The /finit path
 * stops the server and exits the JVM; stop() shuts down the server and FModule without exiting.
 */
package by.calrimex.titanpossdklib;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebService {

    /**
     * Left null rather than set at class load, so LoggerFactory is first called only after main
     * has written BASE_DIR and DEBUG_LEVEL.
     */
    private static Logger logger = null;
    /**
     * Uses the loopback host and a fixed port, so only local clients can connect. If the port is
     * taken, HttpServer.create throws, run returns false and main exits with status 1.
     */
    private static final int DEFAULT_PORT = 61221;
    private static final String DEFAULT_HOST = "127.0.0.1";

    private final FModule fm;
    private final WebFmHelper mWfmHelper;
    private HttpServer mHttpServer;

    public static void main(String[] args) {

        final String basePath = System.getProperty("BasePath", "");
        if (basePath.isEmpty()) {
            System.out.println("BasePath is empty");
            System.exit(1);
            return;
        }
        System.setProperty("BASE_DIR", basePath);
        final String debugLevel = System.getProperty("DebugLevel", "INFO");
        System.setProperty("DEBUG_LEVEL", debugLevel);
        logger = LoggerFactory.getLogger(WebService.class);

        logger.debug(System.getProperty("file.encoding"));
        // Applies to threads that have no handler of their own, and logs only the thread name and
        // the message, without the stack trace.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                logger.error("Unhandled exception in {} {}", t.getName(), e.getMessage());
            }
        });
        System.setProperty("file.encoding", "UTF-8");

        // Missing properties become empty strings and are passed to FModule unchanged.
        final String pin = System.getProperty("pin_code", "");
        final String serial = System.getProperty("serial_number", "");
        final String server = System.getProperty("server", "");

        FModule fm = new FModule(server, serial, pin, basePath);

        if (!fm.init()) {
            logger.error(fm.getLastError());
        }

        WebService ws = new WebService(fm);
        if (!ws.run()) {
            System.exit(1);
        }
    }

    public WebService(FModule fm) {
        // Needed when the class is constructed without going through main, which would otherwise
        // leave the static logger null.
        if (logger == null) {
            logger = LoggerFactory.getLogger(WebService.class);
        }
        logger.debug("WebService");

        this.fm = fm;
        mWfmHelper = new WebFmHelper(fm);
    }

    public boolean run() {

        try {

            InetSocketAddress addr = new InetSocketAddress(DEFAULT_HOST, DEFAULT_PORT);
            // A backlog of 0 lets the system choose its default queue length for pending
            // connections.
            mHttpServer = HttpServer.create(addr, 0);

            mHttpServer.createContext("/init", httpExchange -> {
                mWfmHelper.init(httpExchange);
            });

            mHttpServer.createContext("/finit", httpExchange -> {
                mWfmHelper.finit(httpExchange);
                // Stops with no delay for in-flight exchanges, then System.exit ends the JVM.
                mHttpServer.stop(0);
                logger.info("--------------------------------------");
                System.exit(0);
            });

            mHttpServer.createContext("/getRegInfo", httpExchange -> {
                mWfmHelper.getRegInfo(httpExchange);
            });
            mHttpServer.createContext("/checkCertificate", httpExchange -> {
                mWfmHelper.checkCertificate(httpExchange);
            });

            mHttpServer.createContext("/inError", httpExchange -> {
                mWfmHelper.inError(httpExchange);
            });
            mHttpServer.createContext("/pinCodeAuth", httpExchange -> {
                mWfmHelper.pinCodeAuth(httpExchange);
            });
            mHttpServer.createContext("/close", httpExchange -> {
                mWfmHelper.close(httpExchange);
            });

            mHttpServer.createContext("/isShiftOpened", httpExchange -> {
                mWfmHelper.isShiftOpened(httpExchange);
            });
            mHttpServer.createContext("/openShift", httpExchange -> {
                mWfmHelper.openShift(httpExchange);
            });
            mHttpServer.createContext("/info", httpExchange -> {
                mWfmHelper.info(httpExchange);
            });

            mHttpServer.createContext("/deposit", httpExchange -> {
                mWfmHelper.deposit(httpExchange);
            });
            mHttpServer.createContext("/withdraw", httpExchange -> {
                mWfmHelper.withdraw(httpExchange);
            });
            mHttpServer.createContext("/issuingcash", httpExchange -> {
                mWfmHelper.issuingCash(httpExchange);
            });

            mHttpServer.createContext("/getXreport", httpExchange -> {
                mWfmHelper.getXreport(httpExchange);
            });
            // Contexts match by the longest path prefix, so a request for /closeShift reaches this
            // handler rather than the /close one.
            mHttpServer.createContext("/closeShift", httpExchange -> {
                mWfmHelper.closeShift(httpExchange);
            });

            mHttpServer.createContext("/mcheck", httpExchange -> {
                mWfmHelper.mcheck(httpExchange);
            });
            mHttpServer.createContext("/mrefund", httpExchange -> {
                mWfmHelper.mrefund(httpExchange);
            });
            mHttpServer.createContext("/mrollback", httpExchange -> {
                mWfmHelper.mrollback(httpExchange);
            });
            mHttpServer.createContext("/cancellation", httpExchange -> {
                mWfmHelper.cancellation(httpExchange);
            });

            mHttpServer.createContext("/sendTelemetry", httpExchange -> {
                mWfmHelper.sendTelemetry(httpExchange);
            });
            mHttpServer.createContext("/downloadDocument", httpExchange -> {
                mWfmHelper.downloadDocument(httpExchange);
            });

            mHttpServer.createContext("/setOrders", httpExchange -> {
                mWfmHelper.setOrders(httpExchange);
            });
            mHttpServer.createContext("/setCashInForced", httpExchange -> {
                mWfmHelper.setCashInForced(httpExchange);
            });
            mHttpServer.createContext("/setCumulativeTotals", httpExchange -> {
                mWfmHelper.setCumulativeTotals(httpExchange);
            });
            mHttpServer.createContext("/getNextCheckNumber", httpExchange -> {
                mWfmHelper.getNextCheckNumber(httpExchange);
            });

            // No executor is set, so the default one runs every handler on the server's own thread
            // and requests are handled one at a time.
            mHttpServer.start();

        } catch (Exception e) {
            // Covers bind failures from create, which leave mHttpServer null, and any error while
            // registering contexts or starting.
            logger.error("Unable run {}", e.getMessage());
            return false;
        }

        logger.trace("WS started {}", mHttpServer.getAddress().toString());
        return true;
    }

    public void stop() {
        // Guards calls made before run, or after create has failed.
        if (mHttpServer == null) {
            return;
        }
        mHttpServer.stop(0);
        // The server stops first, so no new request reaches FModule while it is being finalized.
        fm.finit();
        logger.info("WS stop");
    }
}
