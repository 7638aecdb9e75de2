/*
 * Wraps an SLF4J logger named after a priority value; each level method logs its message and then
 * calls flush, which adds an empty info line whenever the priority is not verbose.
 */
package ch.qos.logback.core.rolling;

import android.util.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogBack {

  private int prior = Log.VERBOSE;

  private Logger logger;

  public LogBack(int prior) {
    this.prior = prior;
    // Each priority gets its own logger name, for example priority 3 logs under LOG_PRIOR_3.
    logger = LoggerFactory.getLogger("LOG_PRIOR_" + prior);
  }

  public void v(String message) {
    logger.trace(message);
    flush();
  }

  public void w(String message) {
    logger.warn(message);
    flush();
  }

  public void d(String message) {
    logger.debug(message);
    flush();
  }

  public void i(String message) {
    logger.info(message);
    flush();
  }

  public void e(String message) {
    logger.error(message);
    flush();
  }

  // Writes an empty info line unless the priority is verbose.
  public void flush() {
    if (prior != Log.VERBOSE)   logger.info("");
  }

}
