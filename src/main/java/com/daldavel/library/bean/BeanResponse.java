/*
 * Holds a nested, mutable settings tree: a top-level enable flag, a list of MtpArrayBean groups
 * that each carry their own list of MtArrayBean entries, and a ThirdSdkBean switch. Each
 * MtArrayBean can hold an MtDetailBean and an MtShortcutBean. Every level is a final class with
 * one field per value and a get/set pair. There is no validation, copying or default beyond Java's
 * own, so a fresh instance has false flags, zero ints, and null strings, lists and sub-beans until
 * they are set. Callers walk the tree top-down and must null-check each list and child.
 */
package com.daldavel.library.bean;

import java.util.List;

public final class BeanResponse {
    /**
     * Read through getMtEnable. It stays false until set, so an unpopulated response reads as
     * disabled.
     */
    private boolean mtpEnable;
    /**
     * Null until set, not an empty list, so iterate only after a null check.
     */
    private List<MtpArrayBean> mtpArray;
    private ThirdSdkBean thirdSdk;

    public boolean getMtpEnable() {
        return mtpEnable;
    }

    public void setMtpEnable(boolean mtpEnable) {
        this.mtpEnable = mtpEnable;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this bean.
     */
    public List<MtpArrayBean> getMtpArray() {
        return mtpArray;
    }

    /**
     * Keeps the caller's list reference as given, so a later change to that list shows up here.
     */
    public void setMtpArray(List<MtpArrayBean> mtpArray) {
        this.mtpArray = mtpArray;
    }

    public ThirdSdkBean getThirdSdk() {
        return thirdSdk;
    }

    public void setThirdSdk(ThirdSdkBean thirdSdk) {
        this.thirdSdk = thirdSdk;
    }

    /**
     * One group in mtpArray, with an id, a name, a slide flag and its own list of entries.
     */
    public static final class MtpArrayBean {
        private String mtpId;
        private String mtpName;
        private boolean mtpIsSlide;
        /**
         * Like mtpArray, this is null until set and is returned by reference from getMtArray.
         */
        private List<MtArrayBean> mtArray;

        public String getMtpId() {
            return mtpId;
        }

        public void setMtpId(String mtpId) {
            this.mtpId = mtpId;
        }

        public String getMtpName() {
            return mtpName;
        }

        public void setMtpName(String mtpName) {
            this.mtpName = mtpName;
        }

        public boolean getMtpIsSlide() {
            return mtpIsSlide;
        }

        public void setMtpIsSlide(boolean mtpIsSlide) {
            this.mtpIsSlide = mtpIsSlide;
        }

        public List<MtArrayBean> getMtArray() {
            return mtArray;
        }

        public void setMtArray(List<MtArrayBean> mtArray) {
            this.mtArray = mtArray;
        }

        /**
         * One entry of a group. Its detail and shortcut parts are separate beans, and either may
         * be null.
         */
        public static final class MtArrayBean {
            private String mtId;
            private String mtName;
            /**
             * A plain int with no range check, reading 0 when never set.
             */
            private int mtType;
            private MtDetailBean mtDetail;
            private MtShortcutBean mtShortcut;

            public String getMtId() {
                return mtId;
            }

            public void setMtId(String mtId) {
                this.mtId = mtId;
            }

            public String getMtName() {
                return mtName;
            }

            public void setMtName(String mtName) {
                this.mtName = mtName;
            }

            public int getMtType() {
                return mtType;
            }

            public void setMtType(int mtType) {
                this.mtType = mtType;
            }

            public MtDetailBean getMtDetail() {
                return mtDetail;
            }

            public void setMtDetail(MtDetailBean mtDetail) {
                this.mtDetail = mtDetail;
            }

            public MtShortcutBean getMtShortcut() {
                return mtShortcut;
            }

            public void setMtShortcut(MtShortcutBean mtShortcut) {
                this.mtShortcut = mtShortcut;
            }

            /**
             * Text, link, image and package data for an entry; every string is null until set.
             */
            public static final class MtDetailBean {
                private String mtText;
                private String mtUrl;
                private String mtImage;
                private String mtPackageName;
                /**
                 * Kept as an int, unlike the String versionCode in BeanResult.MediaInfoBean, and
                 * reads 0 when never set.
                 */
                private int mtVersionCode;

                public String getMtText() {
                    return mtText;
                }

                public void setMtText(String mtText) {
                    this.mtText = mtText;
                }

                public String getMtUrl() {
                    return mtUrl;
                }

                public void setMtUrl(String mtUrl) {
                    this.mtUrl = mtUrl;
                }

                public String getMtImage() {
                    return mtImage;
                }

                public void setMtImage(String mtImage) {
                    this.mtImage = mtImage;
                }

                public String getMtPackageName() {
                    return mtPackageName;
                }

                public void setMtPackageName(String mtPackageName) {
                    this.mtPackageName = mtPackageName;
                }

                public int getMtVersionCode() {
                    return mtVersionCode;
                }

                public void setMtVersionCode(int mtVersionCode) {
                    this.mtVersionCode = mtVersionCode;
                }
            }

            /**
             * Shortcut settings for an entry. scEnable defaults to false, so a shortcut with no
             * value set reads as off.
             */
            public static final class MtShortcutBean {
                private boolean scEnable;
                private String scId;
                private String scText;
                private String scImage;
                private String scUrl;
                /**
                 * Any int is accepted, and an unset value reads as 0.
                 */
                private int scOpen;

                public boolean getScEnable() {
                    return scEnable;
                }

                public void setScEnable(boolean scEnable) {
                    this.scEnable = scEnable;
                }

                public String getScId() {
                    return scId;
                }

                public void setScId(String scId) {
                    this.scId = scId;
                }

                public String getScText() {
                    return scText;
                }

                public void setScText(String scText) {
                    this.scText = scText;
                }

                public String getScImage() {
                    return scImage;
                }

                public void setScImage(String scImage) {
                    this.scImage = scImage;
                }

                public String getScUrl() {
                    return scUrl;
                }

                public void setScUrl(String scUrl) {
                    this.scUrl = scUrl;
                }

                public int getScOpen() {
                    return scOpen;
                }

                public void setScOpen(int scOpen) {
                    this.scOpen = scOpen;
                }
            }
        }
    }

    /**
     * Wraps a single flag. The parent's thirdSdk is null until set, so null-check getThirdSdk
     * before calling getUse.
     */
    public static final class ThirdSdkBean {
        private boolean use;

        public boolean getUse() {
            return use;
        }

        public void setUse(boolean use) {
            this.use = use;
        }
    }
}
