package im.common.jobs;

public interface JobCompatibility<T extends Job>
{
  /**
   * Returns true if the new job can run concurrently with an existing job
   * 
   * @param jobNew The new job being checked as to whether it can run concurrently
   * @param jobRunning One of the jobs already running
   */
  boolean isCompatible(T jobNew, T jobRunning);
}
