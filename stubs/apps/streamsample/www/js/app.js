// stream sample script
document.addEventListener("DOMContentLoaded", function () {
	document.title = "Stream sample";
});
