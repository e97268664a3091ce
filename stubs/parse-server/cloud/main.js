// Local stand-in for the ixneza app's Parse backend: the cloud functions the Android app calls.
// ImageData: imageFile (File), imageCaption (String), imageLikes (Number), senderId (_Installation objectId).

const master = { useMasterKey: true };

function imageById(id) {
  // rejects with OBJECT_NOT_FOUND (101) for an unknown id
  return new Parse.Query('ImageData').get(id, master);
}

function link(obj) {
  const file = obj.get('imageFile');
  return file ? file.url() : null;
}

// {} -> {imagedata: [{link, caption, likes}]}, most liked first
Parse.Cloud.define('trendingImages', async () => {
  const list = await new Parse.Query('ImageData').descending('imageLikes').limit(50).find(master);
  return {
    imagedata: list.map(o => ({ link: link(o), caption: o.get('imageCaption'), likes: o.get('imageLikes') || 0 }))
  };
});

// {objectId} -> new imageLikes
Parse.Cloud.define('likeImage', async request => {
  const obj = await imageById(request.params.objectId);
  obj.increment('imageLikes');
  await obj.save(null, master);
  return obj.get('imageLikes');
});

// {imageId, userChoice: 0|1|2} -> new imageDislikes
Parse.Cloud.define('dislikeImage', async request => {
  const obj = await imageById(request.params.imageId);
  obj.increment('imageDislikes');
  obj.add('dislikeReasons', Number(request.params.userChoice));
  await obj.save(null, master);
  return obj.get('imageDislikes');
});

// {} -> {imagedata: [{objectId, link, caption}]}: images from other installations
// not yet handed to the caller (request.installationId), oldest first.
Parse.Cloud.define('newImages', async request => {
  const iid = request.installationId;
  if (!iid) {
    throw new Parse.Error(Parse.Error.INVALID_QUERY, 'no installation id');
  }
  const inst = await new Parse.Query(Parse.Installation).equalTo('installationId', iid).first(master);
  const delivered = await new Parse.Query('Delivery').equalTo('installationId', iid).limit(10000).find(master);
  const list = await new Parse.Query('ImageData')
    .notEqualTo('senderId', inst ? inst.id : '')
    .notContainedIn('objectId', delivered.map(d => d.get('imageId')))
    .ascending('createdAt')
    .limit(50)
    .find(master);
  for (const o of list) {
    const d = new Parse.Object('Delivery');
    d.setACL(new Parse.ACL()); // master key only
    await d.save({ installationId: iid, imageId: o.id }, master);
  }
  return { imagedata: list.map(o => ({ objectId: o.id, link: link(o), caption: o.get('imageCaption') })) };
});
