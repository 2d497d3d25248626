package fr.norvivan.paradisislam1;

import android.widget.Toast;

final class Audio30779$19
  implements Runnable
{
  final Audio30779 owner;

  Audio30779$19(Audio30779 audio)
  {
    owner = audio;
  }

  @Override
  public final void run() {
  this.owner.removeDialog(3);
  // Closes dialog 3 without opening dialog 2. The duration 1 is Toast.LENGTH_LONG.
  Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
}
}
