// Shared by the template pages. The app opens them as
// file://.../templates_v3_<lang>/<name>.html?appid=&title=&apppath=<site data dir>/&appserver=<api base>/&apilevel=5
// [&urlscheme=][&<kind>_id=]. Site data comes from <apppath>app.json, lists from the API. A site
// bundle's copy is opened with apilevel=4 and appdata=<path of the bundle's appdata.json> instead.
var params = {};
location.search.replace(/^\?/, '').split('&').forEach(function (pair) {
  if (!pair) return;
  var i = pair.indexOf('=');
  var key = decodeURIComponent(i < 0 ? pair : pair.substring(0, i));
  params[key] = i < 0 ? '' : decodeURIComponent(pair.substring(i + 1).replace(/\+/g, ' '));
});

function el(tag, text, cls) {
  var e = document.createElement(tag);
  if (text) e.textContent = text;
  if (cls) e.className = cls;
  document.getElementById('content').appendChild(e);
  return e;
}

function appLink(path) {
  return (params.urlscheme || 'meridianapp') + ':///' + path;
}

function getJson(url, done) {
  var xhr = new XMLHttpRequest();
  xhr.onreadystatechange = function () {
    if (xhr.readyState !== 4) return;
    try { done(JSON.parse(xhr.responseText)); } catch (e) { done(null); }
  };
  xhr.open('GET', url, true);
  xhr.send();
}

function loadApp(done) {
  getJson('file://' + (params.appdata || params.apppath + 'app.json'), function (app) { done(app || {}); });
}

function findById(list, id) {
  for (var i = 0; list && i < list.length; i++) if (String(list[i].id) === String(id)) return list[i];
  return null;
}

function showTitle(text) {
  document.title = text || params.title || '';
  el('h1', document.title);
}

// The list of the page (list?id=&page_id=), or null when it cannot be loaded.
function loadPageList(done) {
  getJson(params.appserver + 'list?id=' + encodeURIComponent(params.appid) + '&page_id=' + encodeURIComponent(params.page_id), done);
}

function eachItem(list, fn) {
  ((list && list.sections) || []).forEach(function (section) { (section.items || []).forEach(fn); });
}
