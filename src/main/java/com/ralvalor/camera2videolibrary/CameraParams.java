/*
 * Serializable options passed in the intent as "cameraParams" and read by CameraActivity; every
 * field has a getter and a setter and starts at the default shown.
 */
package com.ralvalor.camera2videolibrary;

import java.io.Serializable;

public class CameraParams implements Serializable {

    /**
     * 1 selects the camera2 path in CameraActivity; any other value selects the older camera API.
     */
    private int method = 1;
    /**
     * Recording limit; a held recording ends on its own once this value is reached.
     */
    private int max = 10000;
    private boolean hide;
    /**
     * null means the app's external DCIM folder, as CameraUtils.setFileDir applies.
     */
    private String fileDir;
    private int type;
    private int maxNum = 9;
    /**
     * Shots already taken, counted against maxNum; when the two are equal, a hold is taken as a
     * tap.
     */
    private int currentNum;
    private boolean completedFinish = true;
    /**
     * false saves a shot at once, with no review step.
     */
    private boolean needSure = true;

    public int getMethod() { return method; }

    public void setMethod(int method) { this.method = method; }

    public int getMax() { return max; }

    public void setMax(int max) { this.max = max; }

    public boolean isHide() { return hide; }

    public void setHide(boolean hide) { this.hide = hide; }

    public String getFileDir() { return fileDir; }

    public void setFileDir(String fileDir) { this.fileDir = fileDir; }

    public int getType() { return type; }

    public void setType(int type) { this.type = type; }

    public int getMaxNum() { return maxNum; }

    public void setMaxNum(int maxNum) { this.maxNum = maxNum; }

    public int getCurrentNum() { return currentNum; }

    public void setCurrentNum(int currentNum) { this.currentNum = currentNum; }

    public boolean isCompletedFinish() { return completedFinish; }

    public void setCompletedFinish(boolean completedFinish) { this.completedFinish = completedFinish; }

    public boolean isNeedSure() { return needSure; }

    public void setNeedSure(boolean needSure) { this.needSure = needSure; }
}
