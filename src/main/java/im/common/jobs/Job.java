/*
 * A runnable task carrying its own cancel token, an id and a priority.
 */
package im.common.jobs;

import im.common.functions.Actions;

public interface Job extends Actions.Action
{
  CancelToken cancelToken();

  String id();

  int priority();
}
