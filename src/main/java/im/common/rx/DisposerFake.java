package im.common.rx;

import im.common.Disposable;

/**
 * An object that can be returned as a token to indicate a subscription has nothing to dispose
 * of.
 */
public class DisposerFake implements Disposable
{
  @Override
  public void close()
  {
  }
}
