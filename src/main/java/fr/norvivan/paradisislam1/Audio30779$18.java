package fr.norvivan.paradisislam1;

final class Audio30779$18
  implements Runnable
{
  final Audio30779 owner;
  final AudioItem item;

  Audio30779$18(Audio30779 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void run() {
  this.owner.removeDialog(3);
  Audio30779.access$5300(this.owner);
  Audio30779.access$5500(this.owner);

  // Same setup as the album-info listener but without album data. Every field is reset, so nothing
  // from an earlier track shows in dialog 2.
  this.owner.trackInfoTitle = this.item.title;
  this.owner.trackInfoArtist = "";
  this.owner.trackInfoAlbum = "";
  this.owner.trackInfoYear = "";
  this.owner.trackInfoShoutcast = "";
  this.owner.trackInfoDescription = this.item.description;
  Audio30779.access$5100(this.owner);

  this.owner.showingTrackInfo = true;
  this.owner.showDialog(2);
}
}
