package fr.norvivan.paradisislam1;

final class Audio30779$16
  implements TrackInfoLookup.Listener
{
  final Audio30779 owner;
  final AudioItem item;

  Audio30779$16(Audio30779 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
      Audio30779.access$3300(this.owner, this.item, trackInfo);
  }
  
  @Override
  public final void onFailure(String html, int errorCode) {
      // Only codes -3 and -1 keep the returned html in lastBadHtml. Any other failure code leaves
      // it unchanged.
      if (((errorCode == -3) || (errorCode == -1))) this.owner.lastBadHtml = html;
  }
}
