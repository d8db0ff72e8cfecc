/*
 * The ad route shared by every format: it checks the ad id, init and the ad space's type, passes
 * the request through the NoFillGate, then runs the stages in StageOrder order. NORMAL (firstStage)
 * and FLOW (thirdStage) are waterfalls that try the next candidate on a failed load; BIDDING
 * (secondStage) loads its candidates together and the highest eCPM wins, the earlier candidate on
 * a tie. A candidate whose source is not ready, or that the format has no adapter for, is skipped.
 * Callbacks arrive on the main thread, where the route runs.
 */
package com.zenriria.core;

import com.zenriria.DataUtils;
import com.zenriria.SdkEnv;
import com.zenriria.ads.AdType;
import com.zenriria.ads.LoadCallback;
import com.zenriria.ads.YFAdBuilder;
import com.zenriria.listener.AdError;
import com.zenriria.network.bean.DataBean;
import com.zenriria.utils.AdUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 广告请求路由：校验、退避闸门、三阶段分层加载。
 */
public final class AdFlow {

    /** 一次放行请求的结局，交回退避闸门计数。 */
    public interface Outcome {
        /**
         * Called from win, just before the winner is shown.
         */
        void onFilled();

        /**
         * Called from noFill with the last load error, or with the fallback error 214.
         */
        void onNoFill(AdError error);

        void onCancelled();
    }

    /** 内部错误上报。 */
    public interface Reporter {
        void report(String msg, Throwable throwable);
    }

    /** 路由中断：带错误码的未检查异常。 */
    public static final class RouteFailed extends RuntimeException {
        /**
         * Carried into the AdError that win sends when an adapter's show throws RouteFailed.
         */
        private final int code;

        public RouteFailed(int code, String msg) {
            super(msg);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /** 一个候选代码位的适配器。 */
    public interface Adapter {
        /**
         * Must answer the callback; a BIDDING stage settles only once every adapter has answered,
         * and Once ignores any answer after the first.
         */
        void load(LoadCallback callback);

        void show();

        /** 竞价落败时调用。 */
        default void lose() {
        }
    }

    /** 按上游建适配器；该格式不支持这个上游时返回 null。 */
    public interface Adapters {
        Adapter create(AdType type, String codeId, String advertStr, int pmCode);
    }

    /** 错误出口（宿主监听的 onError）。 */
    public interface Errors {
        void onError(AdError error);
    }

    /**
     * Maps a source to its display label; CSJ and TX have their own labels, and every other type,
     * MS included, gets the default one.
     */
    public static String nameOf(AdType type) {
        switch (type) {
            case CSJ:
                return "穿山甲";
            case TX:
                return "广点通";
            default:
                return "美数";
        }
    }

    private final DataBean.AdSpaceListDTO space;
    private final Adapters adapters;
    private final Errors errors;
    /**
     * Stage codes from StageOrder.parse, run front to back; each must be numeric, since nextStage
     * parses it as pmCode.
     */
    private final String[] order;
    /**
     * Index of the next stage to run; once it reaches order.length the route ends in noFill.
     */
    private int stageIndex;
    /**
     * Set by the gate in proceed; it stays null if the gate fails the request without proceeding,
     * so win and noFill check it.
     */
    private Outcome outcome;
    /**
     * The most recent load failure from any stage; noFill reports it instead of the generic 214
     * error.
     */
    private AdError lastError;
    /**
     * Set by win and fail; later callbacks, nextStage and the gate's isAlive check all read it.
     */
    private boolean finished;

    private AdFlow(DataBean.AdSpaceListDTO space, Adapters adapters, Errors errors) {
        this.space = space;
        this.adapters = adapters;
        this.errors = errors;
        this.order = StageOrder.parse(space.getParames());
    }

    /** 校验后经退避闸门放行；adTypes 为该格式的广告类型。 */
    public static void start(YFAdBuilder builder, String adTypes, Adapters adapters, Errors errors) {
        try {
            // Checks run in order (missing ad id, then init, then the space lookup), and each
            // reports one error and stops.
            if (builder == null || isEmpty(builder.getAdId())) {
                errors.onError(new AdError(200, "广告位ID不能为空"));
                return;
            }
            if (!AdUtils.isIsInit()) {
                errors.onError(new AdError(201, "请先初始化"));
                return;
            }
            DataBean.AdSpaceListDTO space = DataUtils.getInstance().getAdSpaceList(builder.getAdId());
            // A reward format passing "4" for a space configured as "1" stops here with code 200.
            if (space == null || !adTypes.equals(space.getAdTypes())) {
                errors.onError(new AdError(200, "读取广告类型出错，请检查该广告位是否与广告对应"));
                return;
            }
            final AdFlow flow = new AdFlow(space, adapters, errors);
            // The route starts only when the gate calls proceed; fail ends it without loading
            // anything.
            SdkEnv.noFillGate().submit(space.getAdId(), new NoFillGate.Request() {
                @Override
                public boolean isAlive() {
                    // Lets the gate see whether this flow has already ended through win or fail.
                    return !flow.finished;
                }

                @Override
                public void proceed(Outcome outcome) {
                    flow.outcome = outcome;
                    flow.nextStage();
                }

                @Override
                public void fail(AdError error) {
                    flow.fail(error);
                }
            });
        } catch (Throwable t) {
            // Any exception thrown while validating or submitting becomes an internal error on the
            // same errors exit.
            errors.onError(SdkEnv.internalError("AdFlow", t));
        }
    }

    /** 一个候选：上游与代码位。 */
    private static final class Candidate {
        final AdType type;
        final String codeId;

        Candidate(AdType type, String codeId) {
            this.type = type;
            this.codeId = codeId;
        }
    }

    private List<Candidate> candidates(String stage) {
        List<Candidate> list = new ArrayList<>();
        // FLOW candidates come from the thirdStage list in its own order, with each source parsed
        // from text.
        if (StageOrder.FLOW.equals(stage)) {
            if (space.getThirdStage() != null) {
                for (DataBean.AdSpaceListDTO.ThirdStageDTO item : space.getThirdStage()) {
                    // A null source is passed to add as 0; a non-numeric source throws
                    // NumberFormatException.
                    add(list, item.getSource() == null ? 0 : Integer.parseInt(item.getSource().trim()), item.getCodeId());
                }
            }
            return list;
        }
        DataBean.SourcesDTO codes = StageOrder.NORMAL.equals(stage) ? space.getFirstStage() : space.getSecondStage();
        // NORMAL and BIDDING read sources 1 to 10 in ascending order, so a lower source number is
        // tried first in a waterfall and wins a bidding tie.
        for (int source = 1; codes != null && source <= 10; source++) {
            add(list, source, codes.getSource(source));
        }
        return list;
    }

    private static void add(List<Candidate> list, int source, String codeId) {
        AdType type = AdType.of(source);
        // A candidate is kept only if its source maps to an AdType, its code id is non-empty and
        // SdkEnv.isReady reports the source ready.
        if (type != null && !isEmpty(codeId) && SdkEnv.isReady(source)) {
            list.add(new Candidate(type, codeId));
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    private void nextStage() {
        // Stops a late callback from advancing a route that has already won or failed.
        if (finished) {
            return;
        }
        if (stageIndex >= order.length) {
            noFill();
            return;
        }
        String stage = order[stageIndex++];
        // The stage code doubles as pmCode, which TXRewardAd sends with its exposure report.
        int pmCode = Integer.parseInt(stage);
        List<Adapter> loads = new ArrayList<>();
        for (Candidate candidate : candidates(stage)) {
            // Each adapter gets a fresh random UUID as advertStr, which tags every report of that
            // one load.
            Adapter adapter = adapters.create(candidate.type, candidate.codeId, UUID.randomUUID().toString(), pmCode);
            if (adapter != null) {
                loads.add(adapter);
            }
        }
        // An empty adapter list passes straight to the next stage in both branches.
        if (StageOrder.BIDDING.equals(stage)) {
            bid(loads);
        } else {
            waterfall(loads, 0);
        }
    }

    private void waterfall(final List<Adapter> loads, final int index) {
        // After the last candidate fails, the route moves on to the next stage.
        if (index >= loads.size()) {
            nextStage();
            return;
        }
        final Adapter adapter = loads.get(index);
        // Candidates load one at a time; the next one starts only after this one's first failure.
        adapter.load(new Once() {
            @Override
            void success(int ecpm) {
                win(adapter);
            }

            @Override
            void failed(AdError error) {
                lastError = error;
                waterfall(loads, index + 1);
            }
        });
    }

    private void bid(final List<Adapter> loads) {
        if (loads.isEmpty()) {
            nextStage();
            return;
        }
        // The slots are indexed like loads; answered counts first answers only, since Once drops
        // repeats.
        final int[] ecpms = new int[loads.size()];
        final boolean[] loaded = new boolean[loads.size()];
        final int[] answered = {0};
        for (int i = 0; i < loads.size(); i++) {
            final int index = i;
            loads.get(i).load(new Once() {
                @Override
                void success(int ecpm) {
                    ecpms[index] = ecpm;
                    loaded[index] = true;
                    settle();
                }

                @Override
                void failed(AdError error) {
                    lastError = error;
                    settle();
                }

                private void settle() {
                    // Waits until every candidate has answered once; a candidate that never
                    // answers keeps the stage open.
                    if (++answered[0] < loads.size()) {
                        return;
                    }
                    int winner = -1;
                    for (int j = 0; j < loads.size(); j++) {
                        // Strict > keeps the earlier index on a tie: eCPMs 50, 80, 80 with all
                        // three loaded pick index 1.
                        if (loaded[j] && (winner < 0 || ecpms[j] > ecpms[winner])) {
                            winner = j;
                        }
                    }
                    // When every candidate failed, lastError holds one of their errors and the
                    // route tries the next stage.
                    if (winner < 0) {
                        nextStage();
                        return;
                    }
                    for (int j = 0; j < loads.size(); j++) {
                        // Only losers that loaded are told; failed candidates get no lose call.
                        if (loaded[j] && j != winner) {
                            loads.get(j).lose();
                        }
                    }
                    win(loads.get(winner));
                }
            });
        }
    }

    private void win(Adapter adapter) {
        if (finished) {
            return;
        }
        // Marking finished before show stops any other pending callback from winning or failing
        // the route.
        finished = true;
        if (outcome != null) {
            // The fill goes to the gate before show runs, so it is reported even if show throws.
            outcome.onFilled();
        }
        try {
            adapter.show();
        } catch (RouteFailed e) {
            // Only RouteFailed is caught; its code and message reach the host as an AdError, and
            // other exceptions propagate.
            errors.onError(new AdError(e.getCode(), e.getMessage()));
        }
    }

    private void noFill() {
        // With no recorded load failure, for example when no stage had a usable candidate, the
        // route fails with code 214.
        AdError error = lastError != null ? lastError : new AdError(214, "上游返回的广告数据为空");
        if (outcome != null) {
            outcome.onNoFill(error);
        }
        fail(error);
    }

    private void fail(AdError error) {
        // Also reached directly when the gate fails the request, in which case outcome is not
        // told.
        finished = true;
        errors.onError(error);
    }

    /** 每个候选只认第一次加载结果。 */
    private abstract static class Once implements LoadCallback {
        /**
         * The first of loadSuccess or loadFailed sets this flag, and later calls on the same
         * callback do nothing.
         */
        private boolean done;

        abstract void success(int ecpm);

        abstract void failed(AdError error);

        @Override
        public void loadSuccess(int ecpm) {
            if (!done) {
                done = true;
                success(ecpm);
            }
        }

        @Override
        public void loadFailed(AdError error) {
            if (!done) {
                done = true;
                failed(error);
            }
        }
    }
}
