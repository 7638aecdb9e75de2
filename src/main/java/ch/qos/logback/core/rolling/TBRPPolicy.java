package ch.qos.logback.core.rolling;

import android.content.Context;

import ch.qos.logback.core.rolling.helper.Compressor;
import ch.qos.logback.core.rolling.helper.UnifiedFileNamePattern;

import com.lanvenor.analytics.ContextHolder;
import com.lanvenor.analytics.EventTracker;
import com.lanvenor.analytics.InternalLog;
import com.lanvenor.analytics.PolicyParser;
import com.lanvenor.analytics.utils.DateUtils;
import com.lanvenor.analytics.utils.FileUtils;
import com.lanvenor.analytics.utils.GZipUtils;
import com.lanvenor.analytics.utils.TarUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Rolls priority-tagged log files and then archives and schedules upload per priority; nextCheck
 * and initCheck are indexed by priority 0 to 2.
 */
public class TBRPPolicy<E> extends TimeBasedRollingPolicy<E> {
  private final static String LOGTAG = "DotAnalytics.TBRP";
  private static final int TRIGGER_REASON_SIZE = 0;
  private static final int TRIGGER_REASON_ELAPSE = 1;
  private static final int TRIGGER_REASON_REPAIR = 2;
  protected long[] nextCheck = {0,0,0};
  protected boolean[] initCheck = {false,false,false};

  @Override
  public void start() {
    super.start();
    // The file name patterns are replaced after super.start(), so they take effect only once the
    // parent has started.
    fileNamePattern = new UnifiedFileNamePattern(fileNamePatternStr, context);
    fileNamePatternWCS = new UnifiedFileNamePattern(Compressor.computeFileNameStr_WCS(fileNamePatternStr, compressionMode), context);
  }

  @Override
  public void rollover() throws RolloverFailure {
    Context context = ContextHolder.getInstance().getApplicationContext();
    PolicyParser pp = PolicyParser.getInstance(context);
    InternalLog.logDebug(context, LOGTAG, "Rolling ...");
    super.rollover();

    // Priority comes from the active file name and is 2 when no "p0", "p1" or "p2" tag matches.
    int priority = getPriority();  // Get current file priority of dot_analytics
    // Leftover gzip archives from an earlier run are scheduled before any new archiving happens.
    prePost(context, priority); // pre-check to flush leftover gzip files from last time.
    // Priority 2 rollovers also check priorities 0 and 1 first, so higher priorities are flushed
    // before the lower one.
    if (priority == 2){
      // first, put the file with high priority and lower priority in former transfer queue(flush one by one from high to low)
      checking(context, pp, 0);
      checking(context, pp, 1);
    }
    checking(context, pp, priority);
  }

  /*
   * Change the log file size threshold and history dynamically from the policy
   */
  @Override
  public boolean isTriggeringEvent(File activeFile, final E event) {
    // parameter for controlling file change
    SizeAndTimeBasedFNATP<E> tbfnatp = (SizeAndTimeBasedFNATP<E>) getTimeBasedFileNamingAndTriggeringPolicy();
    Context context=ContextHolder.getInstance().getApplicationContext();
    InternalLog.logDebug(context, LOGTAG, "filename: "+activeFile.getName()+" length: "+activeFile.length());
    InternalLog.logDebug(context, LOGTAG, "default file maxsize: "+tbfnatp.getMaxFileSize());
    InternalLog.logDebug(context, LOGTAG, "default file maxhistory: "+getMaxHistory());

    PolicyParser pp= PolicyParser.getInstance(context);
    if(pp==null){
      return false;
    }
    // dynamically set the max file size
    long maxRolloverLimit = getRolloverLimit(activeFile, pp);
    // The size limit is re-read from the policy on every event; a name without a priority tag gets
    // a limit of 0.
    tbfnatp.setMaxFileSize(bytes2String(maxRolloverLimit));
    InternalLog.logDebug(context, LOGTAG, "real file maxsize: "+bytes2String(maxRolloverLimit));

    // dynamically set the maxhistory in hour
    setMaxHistory((int)(pp.dataExpiration/3600L/1000L));
    InternalLog.logDebug(context, LOGTAG, "real file maxhistory: "+ getMaxHistory());

    // For priorities other than 2 with more than 25 bytes that reached their limit, poll until a
    // rollover is triggered.
    if (getPriority() != 2 && activeFile.length() > 25 && activeFile.length() >= maxRolloverLimit) {
      // This loop busy-waits on the calling thread and returns once the parent's size check,
      // which it runs only every few calls, reports the trigger.
      while (!super.isTriggeringEvent(activeFile, event)) {
      }
      return true;
    }
    return super.isTriggeringEvent(activeFile, event);
  }

  private int getPriority() {
    int priority = 2;

    String activeFileName = getActiveFileName();
    if (activeFileName.contains("p0")) {
      priority = 0;
    } else if (activeFileName.contains("p1")) {
      priority = 1;
    } else if (activeFileName.contains("p2")) {
      priority = 2;
    }
    return priority;
  }

  private long getBulkUploadLimit(PolicyParser pp, int priority) {
    long bulkUploadLimit = 0L;
    if (priority == 0) {
      // The upload limit is scaled by the compression ratio to compare it with uncompressed log
      // sizes.
      bulkUploadLimit =  Math.round(pp.bulkUploadLimitP0/pp.compressionRatio);
    } else if (priority == 1) {
      bulkUploadLimit = Math.round(pp.bulkUploadLimitP1/pp.compressionRatio);
    } else if (priority == 2) {
      bulkUploadLimit =  Math.round(pp.bulkUploadLimitP2/pp.compressionRatio);
    }
    return bulkUploadLimit;
  }

  /**
   * Get rollover limit for specific file based on priority.
   * Limit is measured in Bytes
   * @param activeFile current active log file
   * @return rollover limit in bytes based on priority
   */
  private long getRolloverLimit(File activeFile, PolicyParser pp){
    long limit = 0L;
    if(activeFile.getName().contains("p0"))
      limit = pp.RolloverLimitP0;
    else if(activeFile.getName().contains("p1"))
      limit = pp.RolloverLimitP1;
    else if(activeFile.getName().contains("p2"))
      limit = pp.RolloverLimitP2;
    return limit;
  }

  private boolean archiving(Context context, int priority) {
    boolean succ = false;
    List<File> logFiles = getFiles(FileUtils.getFiles(context.getFilesDir() + "/analytics-logs"), priority);
    // tar+gzip all files based in the same priority
    if (logFiles.size()!=0) {
      // The archive name has hour resolution, so a second archive of the same priority within one
      // hour is skipped.
      String timeStamp = DateUtils.formatDate(DateUtils.curUTC(), "yyyy_MM_dd_HH");
      File tarFile = new File(context.getFilesDir() + "/analytics-logs/" + context.getPackageName()
              + "_" + timeStamp + ".p" + priority + ".tar");
      File gzipFile = new File(context.getFilesDir() + "/analytics-logs/" + context.getPackageName()
              + "_" + timeStamp + ".p" + priority + ".gz");

      // Checking the name if duplicate.
      if(gzipFile.exists()){
        InternalLog.logDebug(context, LOGTAG, "The same name gzip file(" + gzipFile.getAbsolutePath()
                + ") is existed, archiving next time.");
      }else {
        for (File logFile : logFiles) {
          InternalLog.logDebug(context, LOGTAG, "Archiving the file for requestCode " + priority + " : " + logFile.getName());
        }
        // Archiving runs before compression; succ is set only once compression succeeds, so a
        // flush is scheduled only for a gzip file that exists.
        TarUtils.archive(logFiles, tarFile, false, true);
        try {
          GZipUtils.compress(tarFile, gzipFile, true);
          succ = true;
        }catch (Exception e){
          InternalLog.logError(context, LOGTAG, "Compress gzip error for variable data p" + priority, e);
        }
      }
    }
    return succ;
  }

  private void checking(Context context, PolicyParser pp, int priority) {
    long policyUploadLimit = getBulkUploadLimit(pp, priority); // if file size > limit then archive and flush them.
    // The size trigger takes precedence; both paths reset the elapse timer after archiving.
    if (capacityCheck(context, priority, policyUploadLimit)) {
      archiveAndFlush(context, priority, TRIGGER_REASON_SIZE);
      elapseReset(context, pp, priority); // reset the next transfer tab
    } else if(elapseCheck(context, pp, priority)){
      archiveAndFlush(context, priority, TRIGGER_REASON_ELAPSE);
      elapseReset(context, pp, priority); // reset the next transfer tab
    }
  }

  private int prePost(Context context, int priority)
  {
    int count = 0;
    List<File> allLogFiles = FileUtils.getFiles(context.getFilesDir() + "/analytics-logs");
    for (File file : allLogFiles) {
      // Files of 20 bytes or less are not counted as leftovers; p2 leftovers are only repaired
      // during a priority 2 rollover.
      if (file.getName().contains("p0.gz") && file.length()>20){
        InternalLog.logDebug(context, LOGTAG, "The last high priority variable data maybe existed, " +
                "transmit it first: " + file.getName());
        delayFlush(context, 0, TRIGGER_REASON_REPAIR);
        count++;
      } else if (file.getName().contains("p1.gz") && file.length()>20) {
        InternalLog.logDebug(context, LOGTAG, "The last middle priority variable data maybe existed, " +
                "transmit it first: " + file.getName());
        delayFlush(context, 1, TRIGGER_REASON_REPAIR);
        count++;
      } else if (file.getName().contains("p2.gz") && file.length()>20 && priority == 2) {
        InternalLog.logDebug(context, LOGTAG, "The last variable data maybe existed, " +
                "transmit it first: " + file.getName());
        delayFlush(context, 2, TRIGGER_REASON_REPAIR);
        count++;
      }
    }
    return count;
  }

  private boolean capacityCheck(Context context, int priority, long limit) {
    boolean flag = false;

    Long totalSize = 0L;
    List<File> files = getFiles(FileUtils.getFiles(context.getFilesDir() + "/analytics-logs"), priority);
    if (files.size() != 0) {
      for (File file : files) {
        totalSize += file.length();
      }
      // Returns false when no files exist, even if the limit is 0.
      if (totalSize >= limit) {
        flag = true;
      }
    }
    return flag;
  }

  /*
   * Reset the next transfer time using the oldest log file of the priority,
   * or the current time when there is none.
   */
  private void elapseReset(Context context, PolicyParser pp, int priority){
    List<File> files = getFiles(FileUtils.getFiles(context.getFilesDir() + "/analytics-logs"), priority);
    if (files.size() == 0) {
      // no files, estimate the next by the current time.
      nextCheck[priority] = DateUtils.curUTC()+ pp.flushVariableInterval;
      InternalLog.logDebug(context, LOGTAG, "No have oldest file, estimate next trigger time " +
              "by current time for requestCode "+priority+" is: " + DateUtils.formatDate(nextCheck[priority], "yyyy-MM-dd HH:mm:ss"));
    } else {
      File oldestFile = files.get(0);
      for (File f: files) {
        if(f.lastModified() < oldestFile.lastModified()){
          oldestFile = f;
        }
      }
      InternalLog.logDebug(context, LOGTAG, "The oldest file is: "+oldestFile.getName());
      // The next trigger is one flush interval after the oldest file of this priority was last
      // modified.
      nextCheck[priority] = DateUtils.ts2UTC(oldestFile.lastModified()).getTime() + pp.flushVariableInterval;
      InternalLog.logDebug(context, LOGTAG, "Estimate next trigger time for requestCode "
              +priority+" is: "+DateUtils.formatDate(nextCheck[priority],"yyyy-MM-dd HH:mm:ss"));
    }
  }
  /*
   * check the time elapse between the next trigger time and the current
   */
  private boolean elapseCheck(Context context, PolicyParser pp, int priority){
    boolean flag = true;
    // The first check for each priority sets its next trigger time, so a fresh instance does not
    // fire at once.
    if(!initCheck[priority]){
      elapseReset(context,pp,priority);
      initCheck[priority] = true;
    }
    if(DateUtils.curUTC() < nextCheck[priority]){
      InternalLog.logDebug(context, LOGTAG, "RequsetCode "+priority+" will be triggerred at "+DateUtils.formatDate(nextCheck[priority],"yyyy-MM-dd HH:mm:ss"));
      flag = false;
    }
    return flag;
  }

  private void delayFlush(Context context, int priority, int triggerReason)
  {
    Long sleep = 0L;
    PolicyParser pp= PolicyParser.getInstance(context);
    if(pp==null){
      InternalLog.logDebug(context, LOGTAG, "delayFlush: policyParser is null");
      return;
    }
    if(triggerReason == TRIGGER_REASON_ELAPSE){
      // The delay falls in [since, until), e.g. since 1000 and until 5000 gives 1000 to 4999,
      // which spreads uploads out.
      Long randomInterval = pp.flushVariableUntil - pp.flushVariableSince;
      sleep = pp.flushVariableSince + genRandom(randomInterval);
    }else if(triggerReason == TRIGGER_REASON_REPAIR){
      Long randomInterval = pp.flushRepairUntil - pp.flushRepairSince;
      sleep = pp.flushRepairSince + genRandom(randomInterval);
    }
    InternalLog.logDebug(context, LOGTAG,
            "Trigger time is reached for requestCode " + priority + ", smooth it to: "
            + DateUtils.formatDate(DateUtils.curUTC()+sleep,"yyyy-MM-dd HH:mm:ss"));
    EventTracker tracker = EventTracker.createTracker(context);
    if(tracker!=null){
      tracker.flushVariableData(priority, sleep);
    }
  }

  private void archiveAndFlush(Context context, int priority, int triggerReason) {
    if(archiving(context, priority)){
      delayFlush(context, priority, triggerReason);
    }
  }

  /**
   * Only select the log files of the given priority
   * @param files candidate files
   * @param priority log priority
   * @return the matching log files
   */
  public List<File> getFiles(List<File> files, int priority) {
    List<File> results = new ArrayList<>();
    String filenameNecessary = ".p" + priority + ".log";
    for (File file : files) {
      if (file.getName().endsWith(filenameNecessary)
              && file.getName().contains("_")) {
        results.add(file);
      }
    }
    return results;
  }

  private String bytes2String(long sizeInBytes) {

    long nSize = 0;

    // Sizes are rounded down to whole units, e.g. 1500000 bytes gives "1464KB", and only above
    // 1024 KB is "MB" used.
    if(sizeInBytes/1024>1024) nSize = sizeInBytes/1024/1024;
    else if (sizeInBytes>1024) nSize = sizeInBytes/1024;
    else nSize = sizeInBytes;

    return String.valueOf(nSize) + (sizeInBytes/1024>1024?"MB":(sizeInBytes>1024?"KB":""));
  }

  /**
   * Generate a random value below the given limit, seeded by the current time
   * @param lengthLimit exclusive upper bound, 0 yields 0
   * @return the random value
   */
  public Long genRandom(Long lengthLimit){
    // The limit is truncated to int, so it must be positive and below 2^31.
    return lengthLimit == 0 ? 0 :
            new Random(DateUtils.curUTC()).nextInt(lengthLimit.intValue()) + 0L;
  }
}
