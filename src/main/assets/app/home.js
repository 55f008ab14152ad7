// Shared by home.html and home1.html: the functions HomeActivity calls, and the calls to its bridge "Android"
function $(id) { return document.getElementById(id); }
function setReport(sumtoyou, pricesim, dailymustyou, priceallops, balance, hasala) {
  $('balance').innerText = balance;
  $('sumtoyou').innerText = sumtoyou;
  $('dailymustyou').innerText = dailymustyou;
  $('priceallops').innerText = priceallops;
  $('pricesim').innerText = pricesim;
  $('hasala').innerText = hasala;
}
function setCurrs(arr) {
  var html = '';
  for (var i = 0; i < arr.length; i++)
    html += '<div class="cur">' + arr[i].curr_name + ': ' + (arr[i].balance || '') + '</div>';
  $('currs').innerHTML = html;
}
function setAds(arr) {
  var txt = '';
  for (var i = 0; i < arr.length; i++) txt += arr[i].ad_text + ' • ';
  $('ads').innerText = txt;
}
function setSlider(arr) {
  var html = '';
  for (var i = 0; i < arr.length; i++) html += '<img src="' + arr[i] + '">';
  $('slider').innerHTML = html;
}
var clnt = JSON.parse(Android.getClntData());
$('appname').innerText = Android.getAppName();
$('client').innerText = clnt.name + ' (' + clnt.cid + ')';
$('clientimg').src = clnt.img;
document.body.style.setProperty('--main', Android.getMainColor());
Android.getSlider();
Android.getAds();
