/*
 * Holds the parsed app configuration: a set of per-slot application IDs and a list of ad spaces,
 * each with tiered code IDs. The app IDs and the first two stages share SourcesDTO, so the same
 * slot number can be looked up in each of them through getSource(n). The third stage instead lists
 * explicit source and codeId pairs in their configured order. There are no setters; the tests show
 * the fields being filled from the JSON config body, and callers only read them.
 */
package com.zenriria.network.bean;

import java.util.List;

/**
 * 应用配置：各上游的应用 ID（realSource）与各广告位的分层代码位（adSpaceList）。
 */
public class DataBean {
    /**
     * Null when the config omits it, because nothing here supplies a default.
     */
    private RealSourceDTO realSource;
    /**
     * Null when absent, so a caller must check it before iterating.
     */
    private List<AdSpaceListDTO> adSpaceList;

    public RealSourceDTO getRealSource() {
        return realSource;
    }

    public List<AdSpaceListDTO> getAdSpaceList() {
        return adSpaceList;
    }

    /** source1..source10：按槽位号存放的字符串。 */
    public static class SourcesDTO {
        /**
         * Each slot field stays null unless the config sets it.
         */
        private String source1;
        private String source2;
        private String source3;
        private String source4;
        private String source5;
        private String source6;
        private String source7;
        private String source8;
        private String source9;
        private String source10;

        public String getSource1() {
            return source1;
        }

        public String getSource2() {
            return source2;
        }

        public String getSource3() {
            return source3;
        }

        public String getSource4() {
            return source4;
        }

        public String getSource5() {
            return source5;
        }

        public String getSource6() {
            return source6;
        }

        public String getSource7() {
            return source7;
        }

        public String getSource8() {
            return source8;
        }

        public String getSource9() {
            return source9;
        }

        public String getSource10() {
            return source10;
        }

        /** 按槽位号取值；超出 1..10 时返回 null。 */
        public String getSource(int source) {
            // Maps slot n to field sourceN, so 3 gives source3. Values 0, negative numbers and 11
            // all reach default and return null. That is the same result as an unset slot, so a
            // caller cannot tell an out-of-range slot from an empty one.
            switch (source) {
                case 1: return source1;
                case 2: return source2;
                case 3: return source3;
                case 4: return source4;
                case 5: return source5;
                case 6: return source6;
                case 7: return source7;
                case 8: return source8;
                case 9: return source9;
                case 10: return source10;
                default: return null;
            }
        }
    }

    /** 各上游的应用 ID。 */
    public static class RealSourceDTO extends SourcesDTO {
    }

    /** 一个广告位。 */
    public static class AdSpaceListDTO {
        private String adId;
        private String adTypes;
        private String parames;
        /**
         * Either stage object may be null when the config omits it, so it must be checked before
         * calling getSource on it.
         */
        private FirstStageDTO firstStage;
        private SecondStageDTO secondStage;
        /**
         * Entries keep the order they have in the config; the list is null when absent.
         */
        private List<ThirdStageDTO> thirdStage;
        /**
         * These are primitive ints, so a config that omits coefficients or permissionFlag yields 0
         * rather than null.
         */
        private int coefficients;
        private int permissionFlag;

        public String getAdId() {
            return adId;
        }

        public String getAdTypes() {
            return adTypes;
        }

        public String getParames() {
            return parames;
        }

        public FirstStageDTO getFirstStage() {
            return firstStage;
        }

        public SecondStageDTO getSecondStage() {
            return secondStage;
        }

        public List<ThirdStageDTO> getThirdStage() {
            return thirdStage;
        }

        public int getCoefficients() {
            return coefficients;
        }

        public int getPermissionFlag() {
            return permissionFlag;
        }

        /** 普通层：按槽位号的代码位。 */
        public static class FirstStageDTO extends SourcesDTO {
        }

        /** 竞价层：按槽位号的代码位。 */
        public static class SecondStageDTO extends SourcesDTO {
        }

        /** 流量层的一项。 */
        public static class ThirdStageDTO {
            /**
             * The source is kept as text, so matching it against the int slot numbers used by
             * getSource needs a conversion by the caller.
             */
            private String source;
            private String codeId;

            public String getSource() {
                return source;
            }

            public String getCodeId() {
                return codeId;
            }
        }
    }
}
