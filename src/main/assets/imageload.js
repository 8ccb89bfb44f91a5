javascript:(function(){
var imgs=document.getElementsByTagName("img");
for(var i=0;i<imgs.length;i++){
if(imgs[i].getAttribute("data-imagelistener")){continue;}
imgs[i].setAttribute("data-imagelistener","1");
imgs[i].onclick=function(){
var all=document.getElementsByTagName("img");
var urls=[];
var pos=0;
for(var j=0;j<all.length;j++){
if(!all[j].src){continue;}
if(all[j]===this){pos=urls.length;}
urls.push(all[j].src);
}
window.imagelistener.openImage(urls.join(" "),pos);
};
}
})();
