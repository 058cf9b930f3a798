this.fromLibrary = 'yes';
document.libDocument = 'yes';
